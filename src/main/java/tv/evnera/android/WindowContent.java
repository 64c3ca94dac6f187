package tv.evnera.android;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.FrameLayout;

final class WindowContent {
	/**
	 * Returns content in a container padded by the window's system bars and display cutout, since
	 * targetSdk 35 draws edge to edge.
	 */
	static View wrap(Window window, View content) {
		FrameLayout frame = new FrameLayout(window.getContext());
		frame.addView(content);
		frame.setOnApplyWindowInsetsListener((view, insets) -> {
			Insets bars = Build.VERSION.SDK_INT >= 30
					? insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout())
					: insets.getSystemWindowInsets();
			view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
			return insets;
		});
		return frame;
	}
}
