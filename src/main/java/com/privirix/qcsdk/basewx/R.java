package com.privirix.qcsdk.basewx;

public final class R {
	private R() { }
	public final static class string {
		private string() { }
		public static final int qc_wx_errcode_cancel = 2131689768;
		public static final int qc_wx_errcode_deny = 2131689769;
		public static final int qc_wx_errcode_success = 2131689770;
		public static final int qc_wx_errcode_unknown = 2131689771;
		public static final int qc_wx_errcode_unsupported = 2131689772;
	}
}
