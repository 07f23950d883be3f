package com.zoho.instrument.memorymapping;

import java.io.File;
import java.lang.management.ManagementFactory;

public class MemoryMapDS {

	static {
		// the folder the running-requests dumps are written to
		new File("/tmp/mi_mm").mkdirs();
	}

	public static String getPid() {
		return ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	}
}
