package gr.dralemex.netspike;

public final class R {
	private R() {}
	public static final class string {
		private string() {}
		public static int app_name = 2131230721;
	}
	public static final class xml {
		private xml() {}
		public static int result_paths = 2131427328;
	}
}
