/*
 * Turns aapt's output into an APK whose ids match R.java. main makes a shifted copy of res/ with
 * copyShifted, runs aapt on it, then copies each zip entry of aapt's APK to OUT_APK, patching
 * binary chunks in place on a little-endian ByteBuffer. fixTable renumbers the types of
 * resources.arsc, and fixXml fixes the attribute values of compiled XML; both hand ids to fixValue
 * and fixId. The SHIFT added in copyShifted and the one subtracted in fixId must stay equal.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Build step: compiles the manifest and res/ with Debian's aapt into the resource APK Robolectric
 * reads, with every resource at its id in the committed R.java.
 *
 * R.java puts anim at type 1, but aapt always keeps type 1 for attr. So aapt gets a copy of res/
 * whose public.xml pins every resource one type higher, and this tool then moves the compiled
 * table and every reference in the compiled XML files one type down again.
 *
 * Usage: java build/ResourceApk.java MANIFEST RES_DIR FRAMEWORK_APK WORK_DIR OUT_APK
 */
public class ResourceApk {
	/**
	 * One type step in a 0xPPTTEEEE id: 0x7f010000 plus SHIFT is 0x7f020000.
	 */
	private static final int SHIFT = 0x10000;

	public static void main(String[] args) throws Exception {
		Path manifest = Path.of(args[0]), res = Path.of(args[1]), work = Path.of(args[3]);
		Path shiftedRes = work.resolve("res"), rawApk = work.resolve("aapt.ap_");
		// aapt reads only this copy, so it must be written first; args[2] is what aapt links
		// against with -I.
		copyShifted(res, shiftedRes);
		Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-S",
				shiftedRes.toString(), "-I", args[2], "-F", rawApk.toString()).inheritIO().start();
		if (aapt.waitFor() != 0 || !Files.exists(rawApk)) {
			throw new IllegalStateException("aapt failed");
		}
		try (ZipFile in = new ZipFile(rawApk.toFile());
				ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(Path.of(args[4])))) {
			for (ZipEntry e : java.util.Collections.list(in.entries())) {
				byte[] data;
				try (InputStream is = in.getInputStream(e)) {
					data = is.readAllBytes();
				}
				ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
				if (e.getName().equals("resources.arsc")) {
					fixTable(b);
				} else if (data.length > 8 && b.getShort(0) == 0x0003) {
					fixXml(b);
				}
				ZipEntry o = new ZipEntry(e.getName());
				o.setMethod(e.getMethod());
				// ZipOutputStream needs a STORED entry's size and CRC before putNextEntry. They
				// come from data after the patch, which keeps the length but changes the bytes.
				if (e.getMethod() == ZipEntry.STORED) {
					CRC32 crc = new CRC32();
					crc.update(data);
					o.setSize(data.length);
					o.setCrc(crc.getValue());
				}
				out.putNextEntry(o);
				out.write(data);
				out.closeEntry();
			}
		}
	}

	/** Copies res/ to dir, with each id in values/public.xml one type higher. */
	private static void copyShifted(Path res, Path dir) throws IOException {
		try (Stream<Path> files = Files.walk(res)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = dir.resolve(res.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else if (p.getFileName().toString().equals("public.xml")) {
					// Any file named public.xml is rewritten, at any depth, and every 8-digit hex
					// id gets SHIFT added, e.g. 0x7f010002 becomes 0x7f020002.
					Matcher m = Pattern.compile("id=\"0x([0-9a-fA-F]{8})\"").matcher(Files.readString(p));
					StringBuilder sb = new StringBuilder();
					while (m.find()) {
						m.appendReplacement(sb, String.format("id=\"0x%08x\"", Integer.parseUnsignedInt(m.group(1), 16) + SHIFT));
					}
					Files.writeString(to, m.appendTail(sb).toString());
				} else {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** An id of this package one type down; other ids as they are. */
	private static int fixId(int id) {
		// Example: 0x7f030004 becomes 0x7f020004, while 0x7f010004 and framework ids such as
		// 0x01010000 come back unchanged.
		return (id >>> 24) == 0x7f && ((id >> 16) & 0xff) >= 2 ? id - SHIFT : id;
	}

	/** A Res_value at pos: references and attribute references to this package move down. */
	private static void fixValue(ByteBuffer b, int pos) {
		// A Res_value is size, res0, dataType and a 4-byte data. Types 0x01, 0x02 and 0x07
		// (reference, attribute, dynamic reference) hold an id in data.
		int type = b.get(pos + 3) & 0xff;
		if (type == 0x01 || type == 0x02 || type == 0x07) {
			b.putInt(pos + 4, fixId(b.getInt(pos + 4)));
		}
	}

	/** Compiled XML: the typed value of each element's attributes. */
	private static void fixXml(ByteBuffer b) {
		for (int c = b.getShort(2); c < b.limit(); c += b.getInt(c + 4)) {
			// 0x0102 starts an element; the extension after its node header gives the attribute
			// array's start, stride and count.
			if (b.getShort(c) == 0x0102) {
				int ext = c + b.getShort(c + 2);
				int start = b.getShort(ext + 8) & 0xffff, size = b.getShort(ext + 10) & 0xffff;
				int count = b.getShort(ext + 12) & 0xffff;
				for (int i = 0; i < count; i++) {
					fixValue(b, ext + start + i * size + 12);
				}
			}
		}
	}

	/** The resource table: type ids, type names, entry values, bag parents and bag items. */
	private static void fixTable(ByteBuffer b) {
		// The table header's size leads to the global string pool, and that pool's size leads to
		// the package chunk; only this first package is patched.
		int pkg = b.getShort(2);
		pkg += b.getInt(pkg + 4); // the global string pool
		int pkgEnd = pkg + b.getInt(pkg + 4);
		// type names: "attr" first, whose type holds nothing, goes last, and so does its type
		int pool = pkg + b.getInt(pkg + 268);
		int n = b.getInt(pool + 8), offs = pool + b.getShort(pool + 2);
		int first = b.getInt(offs);
		// Type id t is named by entry t-1, so rotating the offsets left by one renames the types:
		// attr, anim, layout become anim, layout, attr.
		for (int i = 0; i < n - 1; i++) {
			b.putInt(offs + 4 * i, b.getInt(offs + 4 * i + 4));
		}
		b.putInt(offs + 4 * (n - 1), first);
		for (int c = pkg + b.getShort(pkg + 2); c < pkgEnd; c += b.getInt(c + 4)) {
			int kind = b.getShort(c);
			if (kind != 0x0201 && kind != 0x0202) {
				continue;
			}
			int id = b.get(c + 8);
			// Each spec and type moves as its name did; with n 3, id 1 becomes 3, 2 becomes 1 and
			// 3 becomes 2.
			b.put(c + 8, (byte) (id == 1 ? n : id - 1));
			if (kind == 0x0202) {
				continue;
			}
			int count = b.getInt(c + 12), entries = c + b.getInt(c + 16), index = c + b.getShort(c + 2);
			for (int i = 0; i < count; i++) {
				int off = b.getInt(index + 4 * i);
				if (off == -1) {
					continue;
				}
				int e = entries + off, size = b.getShort(e) & 0xffff;
				// Flag 0x0001 marks a bag; a plain entry's one Res_value follows its header at
				// e+size.
				if ((b.getShort(e + 2) & 0x0001) == 0) {
					fixValue(b, e + size);
					continue;
				}
				b.putInt(e + 8, fixId(b.getInt(e + 8)));
				int maps = b.getInt(e + 12);
				for (int m = 0; m < maps; m++) {
					// Each map is a 4-byte attribute id and a Res_value, 12 bytes in all;
					// attribute ids of type 1 come through fixId unchanged.
					int map = e + size + 12 * m;
					b.putInt(map, fixId(b.getInt(map)));
					fixValue(b, map + 4);
				}
			}
		}
	}
}
