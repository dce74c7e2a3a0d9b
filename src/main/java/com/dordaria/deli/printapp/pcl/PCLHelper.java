/*
 * Builds the printer byte command that selects a page size for an Android MediaSize, and turns
 * stored custom papers into MediaSize entries. getMediaSize sends a size by id when its id is in
 * SystemMediaSize or when isStdMediaSize maps it onto an entry there. Otherwise it sends two
 * little-endian floats produced by the getBytes overloads. Custom papers come from the JSON array
 * under "CustomizePaper" in the "DELISP" preferences, keyed by the id "CUS_" plus the paper name;
 * getUserMediaSize creates these ids and the other two methods look for them.
 */
package com.dordaria.deli.printapp.pcl;

import android.content.Context;
import android.content.SharedPreferences;
import android.print.PrintAttributes;
import android.print.PrintAttributes.MediaSize;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.dordaria.deli.printapp.model.PaperModel;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class PCLHelper {

	/**
	 * Dimensions are in mils, as MediaSize takes them. Order matters to isStdMediaSize, which
	 * returns the first entry within tolerance: A5 (5507 wide) comes before A5H (5513 wide), so a
	 * custom size near both maps to A5.
	 */
	public static final MediaSize[] SystemMediaSize = new MediaSize[] {
			new MediaSize("A4", "A4", 7947, 11373),
			new MediaSize("A5", "A5", 5507, 7947),
			new MediaSize("JISB5", "B5(JIS)", 6840, 9800),
			new MediaSize("JISB6", "B6(JIS)", 4720, 6840),
			new MediaSize("EXEC", "Executive", 6933, 10173),
			new MediaSize("COM10", "信封 #10", 3800, 9173),
			new MediaSize("A6", "A6", 3813, 5507), 
			new MediaSize("MONARCH", "信封 MONARCH", 3547, 7173),
			new MediaSize("C5", "信封 C5", 6053, 8693),
			new MediaSize("C6", "信封 C6", 4160, 6053),
			new MediaSize("C65", "信封 C65", 4160, 8693),
			new MediaSize("DL", "信封 DL", 4000, 8333),
			new MediaSize("B5", "B5(ISO)", 6613, 9520), 
			new MediaSize("B6", "B6(ISO)", 4600, 6613),
			new MediaSize("A5H", "A5横向", 5513, 7947),

			new MediaSize("K16C", "16K(184*260)", 6920, 9907),
			new MediaSize("K16B", "16K(195*270)", 7347, 10307),
			new MediaSize("K16A", "16K(197*273)", 7427, 10427),
			new MediaSize("K32", "32K", 4987, 7347), 
			
			new MediaSize("TAX", "增值税发票专用信封", 5973, 9520)};

	/**
	 * Every entry also appears in SystemMediaSize with the same id and dimensions.
	 */
	public static final MediaSize[] BoxMediaSize = new MediaSize[] {
			new MediaSize("A4", "A4", 7947, 11373),
			new MediaSize("A5", "A5", 5507, 7947),
			new MediaSize("JISB5", "B5(JIS)", 6840, 9800),
			new MediaSize("JISB6", "B6(JIS)", 4720, 6840), 
			new MediaSize("B5", "B5(ISO)", 6613, 9520), 
			new MediaSize("B6", "B6(ISO)", 4600, 6613),

			new MediaSize("K16C", "16K(184*260)", 6920, 9907),
			new MediaSize("K16B", "16K(195*270)", 7347, 10307),
			new MediaSize("K16A", "16K(197*273)", 7427, 10427),
			new MediaSize("K32", "32K", 4987, 7347), 
		
			new MediaSize("EXEC", "Executive", 6933, 10173),
			new MediaSize("A5H", "A5横向", 5513, 7947) };

	/**
	 * Returns the id form for system sizes and for custom sizes within 9 mils of one, otherwise
	 * the dimension form. isRotate only changes the order of the two dimensions.
	 */
	public static byte[] getMediaSize(Context context, MediaSize mediaSize,
			boolean isRotate) {
		boolean isSystemSize = false;
		for (int i = 0; i < SystemMediaSize.length; i++) {
			if (mediaSize.getId().equals(SystemMediaSize[i].getId())) {
				isSystemSize = true;
				break;
			}
		}

		if (!isSystemSize) {
			// For example, a 210 x 297 mm custom paper becomes 7941 x 11366 mils in
			// getUserMediaSize, 6 and 7 mils from A4, so A4's id is sent.
			MediaSize stdSize = isStdMediaSize(mediaSize);
			if (stdSize != null) {
				mediaSize = stdSize;
				isSystemSize = true;
			}
		}

		// Known sizes are selected by their id
		if (isSystemSize) {
			byte[] idBytes = mediaSize.getId().getBytes();
			// The layout is two fixed bytes, the id's byte count, the id in the platform default
			// charset, then two fixed bytes; "A4" gives 7 bytes.
			int allLen = 3 + 2 + idBytes.length;
			byte[] result = new byte[allLen];

			result[0] = (byte) 0xC8;
			result[1] = (byte) 0xC0;
			result[2] = (byte) idBytes.length;

			System.arraycopy(idBytes, 0, result, 3, idBytes.length);

			result[allLen - 2] = (byte) 0xF8;
			result[allLen - 1] = (byte) 0x25;
			return result;
		}
		// The first stored paper whose "CUS_" id matches wins; if none matches, paperModel stays
		// null and the dimensions come from the mils.
		PaperModel paperModel = null;
		SharedPreferences sp = context.getSharedPreferences("DELISP", Context.MODE_PRIVATE);
		String paper = sp.getString("CustomizePaper", "");
		if (paper.length() > 0) {
			List<PaperModel> paperlist = JSON.parseArray(paper,
					PaperModel.class);
			if (paperlist != null && paperlist.size() > 0) {
				for (int i = 0; i < paperlist.size(); i++) {
					if (("CUS_" + paperlist.get(i).getName()).equals(mediaSize
							.getId())) {
						paperModel = paperlist.get(i);
						break;
					}
				}
			}
		}

		// Custom sizes are sent as width and height in tenths of a millimetre
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		outputStream.write(0xD5);

		boolean isLandscape = false;
		if (mediaSize.getWidthMils() <= mediaSize.getHeightMils()) {
			isLandscape = false;
		} else {
			isLandscape = true;
		}

		// Mils are converted to millimetres, 8.2973333333 is added, and the sum is multiplied by
		// ten and truncated: 6000 mils gives (152.4 + 8.2973) * 10 = 1606. This only roughly
		// inverts getUserMediaSize, since 7941 mils comes back as 2099 rather than 2100. For that
		// reason a matching stored paper's own value times ten replaces it, with the sides swapped
		// for landscape media.
		float width = (int) ((mediaSize.getWidthMils() / 39.3700787402d + 8.2973333333) * 10.0);
		if (paperModel != null) {
			width = isLandscape ? paperModel.getHeight() * 10
					: paperModel.getWidth() * 10;
		}

		float height = (int) ((mediaSize.getHeightMils() / 39.3700787402d + 8.2973333333) * 10.0);
		if (paperModel != null) {
			height = isLandscape ? paperModel.getWidth() * 10
					: paperModel.getHeight() * 10;
		}

		// The short side is clamped to 1250..2100 and the long side to 1760..2970: a 3000 x 5000
		// mil size converts to 844 x 1352 and becomes 1250 x 1760.
		if (isLandscape) {
			if (width < 1760) {
				width = 1760;
			} else if (width > 2970) {
				width = 2970;
			}
			if (height < 1250) {
				height = 1250;
			} else if (height > 2100) {
				height = 2100;
			}
		} else {
			if (width < 1250) {
				width = 1250;
			} else if (width > 2100) {
				width = 2100;
			}
			if (height < 1760) {
				height = 1760;
			} else if (height > 2970) {
				height = 2970;
			}
		}

		if (isRotate) {
			byte[] cmd = getBytes(height);
			outputStream.write(cmd, 0, cmd.length);
			cmd = getBytes(width);
			outputStream.write(cmd, 0, cmd.length);
		} else {
			byte[] cmd = getBytes(width);
			outputStream.write(cmd, 0, cmd.length);
			cmd = getBytes(height);
			outputStream.write(cmd, 0, cmd.length);
		}

		// Two fixed sequences end the command, which is 1 + 4 + 4 + 2 + 4 = 15 bytes in all.
		byte[] cmd = new byte[] { (byte) 0xF8, 0x2F };
		outputStream.write(cmd, 0, cmd.length);

		cmd = new byte[] { (byte) 0xC0, 2, (byte) 0xF8, 0x30 };
		outputStream.write(cmd, 0, cmd.length);

		return outputStream.toByteArray();
	}

	/**
	 * Returns an empty array when nothing is stored; on any exception it logs and returns the
	 * sizes built so far. Each value is reduced by 8.2973333333, multiplied by mils per millimetre
	 * and truncated: a 210 mm width gives 7941.
	 */
	public static MediaSize[] getUserMediaSize(Context context) {
		List<MediaSize> listUserSize = new ArrayList<PrintAttributes.MediaSize>();
		try {
			SharedPreferences sp = context.getSharedPreferences("DELISP", Context.MODE_PRIVATE);
			String paper = sp.getString("CustomizePaper", "");
			if (paper.length() > 0) {
				List<PaperModel> paperlist = JSON.parseArray(paper,
						PaperModel.class);
				if (paperlist != null && paperlist.size() > 0) {
					for (PaperModel paperModel : paperlist) {
						int width = (int) ((paperModel.getWidth() - 8.2973333333) * 39.3700787402);
						int height = (int) ((paperModel.getHeight() - 8.2973333333) * 39.3700787402);
						listUserSize.add(new PrintAttributes.MediaSize("CUS_"
								+ paperModel.getName(), paperModel.getName(),
								width, height));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.w("DELI", e.getMessage(), e);
		}
		return listUserSize.toArray(new PrintAttributes.MediaSize[0]);
	}

	/**
	 * Returns null unless the id starts with "CUS_". Each side must differ by under 10 mils from
	 * the same side of an entry, so a size with its sides swapped does not match.
	 */
	public static MediaSize isStdMediaSize(MediaSize mediaSize) {
		if (!mediaSize.getId().startsWith("CUS_")) {
			return null;
		}
		for (int i = 0; i < SystemMediaSize.length; i++) {
			if (Math.abs(mediaSize.getWidthMils()
					- SystemMediaSize[i].getWidthMils()) < 10) {
				if (Math.abs(mediaSize.getHeightMils()
						- SystemMediaSize[i].getHeightMils()) < 10) {
					return SystemMediaSize[i];
				}
			}
		}
		return null;
	}

	/**
	 * Passes the float's IEEE 754 bits to the int overload: 1.0f gives 00 00 80 3F.
	 */
	public static byte[] getBytes(float data) {
		int intBits = Float.floatToIntBits(data);
		return getBytes(intBits);
	}

	public static byte[] getBytes(String data, String charsetName) {
		Charset charset = Charset.forName(charsetName);
		return data.getBytes(charset);
	}

	/**
	 * Low byte first: 0x12345678 gives 78 56 34 12. The byte cast keeps only the low 8 bits, so a
	 * negative value still splits correctly.
	 */
	public static byte[] getBytes(int data) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (data & 0xff);
		bytes[1] = (byte) ((data & 0xff00) >> 8);
		bytes[2] = (byte) ((data & 0xff0000) >> 16);
		bytes[3] = (byte) ((data & 0xff000000) >> 24);
		return bytes;
	}

	public static byte[] getBytes(short data) {
		byte[] bytes = new byte[2];
		bytes[0] = (byte) (data & 0xff);
		bytes[1] = (byte) ((data & 0xff00) >> 8);
		return bytes;
	}
}
