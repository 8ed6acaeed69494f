package priravik.server;

import com.pelvetro.io.IO;

import java.io.File;
import java.util.Random;

/**
 * Makes www/data.bin, the payload clients download in speed tests: random bytes, so that
 * compression on the path cannot shrink it.
 */
public class MakeDataBin {

	private static final int SIZE = 4 * 1024 * 1024;

	public static void makeDataBin() {
		byte[]      b = new byte[SIZE];

		new Random().nextBytes(b);
		if (!IO.writeFile(new File(Boot.wwwDir(), "data.bin").toString(), b)) {
			Boot.appLog("MakeDataBin could not write " + new File(Boot.wwwDir(), "data.bin"));
		}
	}
}
