/*
 * Generic, so a bound client gets the service back with its own type and no cast.
 */
package com.ElriBex.Seventeen;

import android.os.Binder;

/**
 * Hands a local service to the client that binds it.
 */
class ServiceBinder<T> extends Binder
{
	private final T service;

	ServiceBinder(T service)
	{
		this.service = service;
	}

	T getService()
	{
		return service;
	}
}
