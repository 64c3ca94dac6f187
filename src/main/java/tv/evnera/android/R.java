package tv.evnera.android;

public final class R {
	private R() {
	}

	public static final class drawable {
		public static int piik = 0x7f010000;
		private drawable() {
		}
	}

	public static final class string {
		public static int app_name = 0x7f020000;
		public static int notification_channel = 0x7f020005;
		public static int notification_title = 0x7f020006;
		public static int notification_body = 0x7f020004;
		public static int runtime_channel = 0x7f02000b;
		public static int runtime_title = 0x7f020010;
		public static int runtime_body = 0x7f02000a;
		public static int runtime_open = 0x7f02000d;
		public static int runtime_stop = 0x7f02000f;
		public static int runtime_restart = 0x7f02000e;
		public static int runtime_failed = 0x7f02000c;
		public static int restart_piik = 0x7f020008;
		public static int no_browser = 0x7f020002;
		public static int media_waiting = 0x7f020001;
		public static int no_pending_confirmation = 0x7f020003;
		public static int return_browser = 0x7f020009;
		public static int preparing = 0x7f020007;
		private string() {
		}
	}

	public static final class style {
		public static int PiikTheme = 0x7f030000;
		private style() {
		}
	}
}
