/*
 * Shows a small set of keywords as randomly sized, coloured and placed TextViews that scale and
 * fade in. Callers queue text with feedKeyword, then call go2Show. If the view has no size yet,
 * the request waits in pendingAnimType until onLayout posts it. show rebuilds every child from the
 * keywords list each time, so the duration and click listener set beforehand apply to the views it
 * creates next.
 */
package com.quarerex.activity;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * 关键词飘动控件：把喂入的关键词（最多10个）以 TextView 随机散布在控件区域内，带飞入/飞出动画。
 */
public class KeywordsFlow extends FrameLayout {
	/**
	 * Caps feedKeyword. Later keywords are refused until rubKeywords empties the list.
	 */
	private static final int MAX = 10;
	// 1 飞入动画，2 飞出动画
	private static final int ANIMATION_OUT = 2;

	private ArrayList<String> keywords = new ArrayList<String>();
	/**
	 * Read by createAnimation each time a view is built. It stays 0 until setDuration is called.
	 */
	private long duration;
	/**
	 * Shared by every keyword TextView. The clicked TextView is passed to it, so the handler can
	 * read the keyword from its text.
	 */
	private View.OnClickListener itemClickListener;
	private Random random = new Random();
	// 控件还没有尺寸时，等布局完成后再显示的动画类型，0 表示没有
	private int pendingAnimType = 0;

	public KeywordsFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setOnItemClickListener(View.OnClickListener listener) {
		itemClickListener = listener;
	}

	/**
	 * Duplicates are accepted. When the list is already full, nothing is added and false is
	 * returned.
	 */
	public boolean feedKeyword(String keyword) {
		if (keywords.size() < MAX) {
			keywords.add(keyword);
			return true;
		}
		return false;
	}

	public void rubKeywords() {
		keywords.clear();
	}

	/**
	 * Existing children are removed at once, even when showing is deferred. The method returns
	 * true on both paths.
	 */
	public boolean go2Show(int animType) {
		removeAllViews();
		if (getWidth() == 0 || getHeight() == 0) {
			// 还没有布局，等 onLayout 之后再摆放
			pendingAnimType = animType;
			return true;
		}
		show(animType);
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Runs on every layout pass but acts once per request, because pendingAnimType is reset
		// before show is posted.
		if (pendingAnimType != 0 && getWidth() > 0 && getHeight() > 0) {
			final int animType = pendingAnimType;
			pendingAnimType = 0;
			// 布局过程中不能添加子控件，放到下一次消息循环
			post(new Runnable() {
				public void run() {
					show(animType);
				}
			});
		}
	}

	// 每个关键词占一行（行的顺序随机打乱），横向位置随机
	private void show(int animType) {
		// Clears again because show can run from a posted Runnable, after other views were added
		// in between.
		removeAllViews();
		int width = getWidth();
		int height = getHeight();
		int count = keywords.size();
		if (count == 0) {
			return;
		}
		ArrayList<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			rows.add(i);
		}
		Collections.shuffle(rows, random);
		// Integer division gives each keyword its own band. For example, height 500 with 10
		// keywords gives 50 px; keyword i goes to band rows.get(i).
		int rowHeight = height / count;

		for (int i = 0; i < count; i++) {
			TextView txt = new TextView(getContext());
			txt.setText(keywords.get(i));
			// nextInt(9) yields 0..8, so sizes run from 14 to 22 sp. Colour channels stay in
			// 0..199, which keeps the text away from white.
			txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14 + random.nextInt(9));
			txt.setTextColor(Color.rgb(random.nextInt(200), random.nextInt(200), random.nextInt(200)));
			txt.setSingleLine(true);
			txt.setOnClickListener(itemClickListener);
			// Measuring before addView gives the natural text size, which the x and y formulas
			// below need.
			txt.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);

			// x lies in [0, width − textWidth). Math.max(1, …) keeps nextInt's bound positive when
			// the text is wider than the view, which forces x to 0. With width 480 and text width
			// 100, x is 0..379.
			int x = random.nextInt(Math.max(1, width - txt.getMeasuredWidth()));
			// Band top, clamped so the text's bottom stays inside the view. Height 500, 10
			// keywords, band 9 gives 450; with text height 60, min(450, 440) = 440.
			int y = Math.min(rows.get(i) * rowHeight, Math.max(0, height - txt.getMeasuredHeight()));
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
			params.leftMargin = x;
			params.topMargin = y;
			addView(txt, params);
			txt.startAnimation(createAnimation(animType));
		}
	}

	// 飞入：由小变大；飞出：由大变小回到原位；都同时淡入
	private Animation createAnimation(int animType) {
		// true shares one interpolator. The duration set on the set applies to both the alpha and
		// the scale animation.
		AnimationSet animSet = new AnimationSet(true);
		animSet.addAnimation(new AlphaAnimation(0.0f, 1.0f));
		// Fly-out shrinks from 2× to normal size; other types grow from 0. Both pivot on the
		// view's own centre.
		float from = (animType == ANIMATION_OUT) ? 2.0f : 0.0f;
		animSet.addAnimation(new ScaleAnimation(from, 1.0f, from, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		animSet.setDuration(duration);
		return animSet;
	}
}
