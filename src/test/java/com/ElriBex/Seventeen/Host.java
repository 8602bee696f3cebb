/*
 * Keeps one Robolectric ServiceController per service class, created on first use, so every start
 * and bind reaches the same instance, as on a device. start feeds an intent to its controller with
 * a rising start id. until repeats three steps: draining the intents the app queued, idling the
 * main looper and testing a condition. heard collects local broadcasts in arrival order.
 */
package com.ElriBex.Seventeen;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Android's part, for the tests and the start: each intent the app starts goes to its service,
 * one instance a service as the system keeps it, and the main looper runs. It also hears the
 * local broadcasts.
 */
final class Host extends BroadcastReceiver
{
	final Application app = RuntimeEnvironment.getApplication();
	final List<Intent> heard = new ArrayList<>();
	private final Map<String,ServiceController<?>> services = new HashMap<>();
	private int startId;

	Host(String... actions)
	{
		// The broadcast manager is a static that would keep the last test's receivers
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		// An intent matches only if the filter has all of its categories, so this lets through
		// broadcasts that carry the default category; those with none match anyway.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		heard.add(intent);
	}

	//  The last broadcast heard of an action, or null
	Intent heard(String action)
	{
		Intent found = null;
		for (Intent intent : heard)
			if (action.equals(intent.getAction()))
				found = intent;
		return found;
	}

	private ServiceController<?> controller(Class<? extends Service> type)
	{
		// create runs onCreate once, on first use only.
		return services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create());
	}

	<T extends Service> T service(Class<T> type)
	{
		return type.cast(controller(type).get());
	}

	//  The cache service, bound by whoever binds it
	AudioCacheService cache()
	{
		AudioCacheService cache = service(AudioCacheService.class);
		// Lets the app's bindService calls connect to this same instance through its binder.
		shadowOf(app).setComponentNameAndServiceForBindService(
			new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		return cache;
	}

	void start(Intent intent)
	{
		try {
			// The intent must name its component; startId counts up from 1 across all services, a
			// new id for each start.
			controller(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class))
				.withIntent(intent).startCommand(0, ++startId);
		}
		catch (ClassNotFoundException exc) {
			throw new IllegalArgumentException(exc);
		}
	}

	//  Runs the started services and the main looper until done holds, ten seconds at most
	boolean until(BooleanSupplier done)
	{
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			// Intents the app started during the last round are started here, which can queue more
			// for the next round.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; )
				start(intent);
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			try {
				// Sleeps between rounds so server and background threads can progress; returning
				// false after ten seconds lets the caller's assertTrue fail instead of hanging.
				Thread.sleep(10);
			}
			catch (InterruptedException exc) {
				Thread.currentThread().interrupt();
			}
		}
		return false;
	}

	//  An HTTP server on this machine, on a free port; each path answers with its handler
	static HttpServer serve(Map<String,HttpHandler> handlers) throws IOException
	{
		// Port 0 picks a free port, read back with getAddress().getPort(); the second 0 asks for
		// the default backlog.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Contexts match by path prefix, so "/" catches every request not under a longer path.
		handlers.forEach(server::createContext);
		server.start();
		return server;
	}

	static HttpHandler answer(String type, String body)
	{
		return exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			// The content length is the UTF-8 byte count, not the character count.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		};
	}
}
