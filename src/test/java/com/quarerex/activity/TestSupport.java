/*
 * Shared helpers for the activity tests. They start the local server once per JVM, mount an
 * emulated SD card whose audio always reports a one-second length, and pump the main looper while
 * background threads run in real time. open keeps each activity's controller in a map, so that
 * next, which opens the activity an intent asked for, and destroy can later drive that activity's
 * lifecycle. watchNetwork swaps in a ProxySelector that records every requested path and can force
 * every connection to fail; unwatchNetwork restores the original.
 */
package com.quarerex.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** 测试共用：本机替身服务器、SD 卡、媒体，以及等待异步任务完成。 */
final class TestSupport {
	static void startServer() throws Exception {
		try {
			// The data path is relative, so tests must run from the project root. A BindException
			// means the port is already taken, and it is ignored so that every test can call this
			// method.
			server.AudiobookServer.start(8765, new File("stubs/server/catalogue.xml"));
		} catch (BindException alreadyRunning) {
			// 同一 JVM 里先前的测试已经启动了它
		}
	}

	/** 卡和媒体是设备的部分：插上卡，每个音频都能播放一秒。 */
	static File mountCard() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Every media source reports a 1000 ms duration with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		return Environment.getExternalStorageDirectory();
	}

	/** 让主线程处理消息，直到条件成立（后台线程在真实时间里运行）。 */
	static void waitFor(BooleanSupplier condition) {
		waitFor(condition, 15000);
	}

	/**
	 * Each pass first drains the main looper, so results posted by background threads are handled
	 * before the condition is checked. It then sleeps 20 ms of real time and throws AssertionError
	 * once the deadline has passed.
	 */
	static void waitFor(BooleanSupplier condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** 等列表界面的后台任务装好列表。 */
	static ListView filled(ListActivity activity) {
		ListView list = activity.getListView();
		// The adapter stays null until the activity's background task installs it.
		waitFor(() -> list.getAdapter() != null);
		return list;
	}

	/** 走过 loadMore 里 2 秒的延时（下一页随后在后台取）。 */
	static void idleFor(long millis) {
		// This advances Robolectric's simulated clock, so delayed main-thread messages run without
		// any real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** 像手指那样点一下：按下、抬起送到 view 所在的窗口，再走过按下状态的时长。 */
	static void tap(View view) {
		idleFor(20); // 先让窗口排好版
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// The touch point is the view's centre in window coordinates. For example, a view at (10,
		// 40) measuring 100×50 is tapped at (60, 65).
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		idleFor(300);
	}

	/** 点列表第 position 行里的 id 视图。 */
	static void tapRow(ListView list, int position, int id) {
		idleFor(20);
		// getChildAt counts only visible rows. With the first visible row at 3, position 5 is
		// child 2, so the row must be on screen.
		tap(list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id));
	}

	/** 启动 activity 上一次要求打开的界面。 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each started intent can be opened only
		// once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !intent.getComponent().getClassName().equals(type.getName()))
			throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
		return open(type, intent);
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// The controller is kept so that destroy can later pause, stop and destroy this same
		// activity.
		controllers.put(controller.get(), controller);
		return controller.get();
	}

	/** 像用户离开界面那样结束它（走到 onDestroy）。 */
	static void destroy(Activity activity) {
		// An activity not opened through open has no entry here, so remove returns null and the
		// call throws NullPointerException.
		controllers.remove(activity).pause().stop().destroy();
		settle();
	}

	/** 播放界面每秒一次的计时线程停下之前，还会送出最后一条消息：等它处理完，不留给下一个测试。 */
	static void settle() {
		// 1200 ms is just over the 1-second timer period, so the timer thread's last message is
		// handled.
		waitReal(1200);
	}

	/** 真实时间里等 millis 毫秒，其间让主线程处理消息。 */
	static void waitReal(long millis) {
		long end = System.currentTimeMillis() + millis;
		// This relies on the 15 s limit of waitFor, so any millis above 15000 ends in "timed out".
		waitFor(() -> System.currentTimeMillis() > end);
	}

	/** 正在运行的线程里，调用栈上有 className 的那些。 */
	static Set<Thread> running(String className) {
		Set<Thread> threads = new HashSet<Thread>();
		// Because the result is a set, a thread with several matching frames is counted once.
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : thread.getValue())
				if (frame.getClassName().equals(className)) threads.add(thread.getKey());
		return threads;
	}

	/** 之后应用向服务器要的每个地址，和其中在主线程上要的（主线程不能访问网络）；offline 时都连不上。 */
	static final List<String> asked = Collections.synchronizedList(new ArrayList<String>());
	static final List<String> askedOnMainThread = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * This flag is volatile so that the test thread's change is seen by request threads.
	 */
	static volatile boolean offline;

	static void watchNetwork() {
		asked.clear();
		askedOnMainThread.clear();
		offline = false;
		// This clears the previous records and resets offline before the watcher is installed, so
		// each test starts with empty lists.
		ProxySelector.setDefault(watcher);
	}

	static void unwatchNetwork() {
		ProxySelector.setDefault(direct);
	}

	/**
	 * The default selector is captured when the class is initialised, before any watcher is
	 * installed.
	 */
	private static final ProxySelector direct = ProxySelector.getDefault();
	private static final ProxySelector watcher = new ProxySelector() {
		public List<Proxy> select(URI uri) {
			asked.add(uri.getPath());
			if (Looper.getMainLooper().isCurrentThread()) askedOnMainThread.add(uri.getPath());
			// 没有人听的端口：连接被拒绝
			return Collections.singletonList(offline ? new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)) : Proxy.NO_PROXY);
		}

		public void connectFailed(URI uri, SocketAddress address, IOException e) {
		}
	};

	/**
	 * Entries are removed only by destroy, so activities that are never destroyed stay referenced.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();
}
