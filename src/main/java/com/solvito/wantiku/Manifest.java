package com.solvito.wantiku;

public final class Manifest {
	public static final class permission {
		/**
		 * Values use the com.solvito.zikao prefix, not this class's package.
		 */
		public static final String MIPUSH_RECEIVE = "com.solvito.zikao.permission.MIPUSH_RECEIVE";
		public static final String JPUSH_MESSAGE = "com.solvito.zikao.permission.JPUSH_MESSAGE";
		public static final String permission = "com.solvito.custom.permission";
	}
}
