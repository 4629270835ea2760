import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.junit.Test;

// JpegDecoder with the tables of resource 1, against the JDK's decoder.
public class JpegTest {
	// Mean difference per channel between JpegDecoder's pixels and every 2^shift-th of ImageIO's.
	static double meanError(String file, int shift) throws Exception {
		byte[] data = Files.readAllBytes(Paths.get(file));
		BufferedImage expected = ImageIO.read(new File(file));
		JpegDecoder decoder = new JpegDecoder();
		assertTrue(decoder.decode(data, 0, data.length, shift, false) == 0 && decoder.state == 6);
		long sum = 0;
		for (int y = 0; y < decoder.scaledHeight; ++y) {
			for (int x = 0; x < decoder.scaledWidth; ++x) {
				int actual = decoder.outputPixels[y * decoder.scaledWidth + x];
				// getRGB maps a gray file's samples through a linear gray space; its samples are the levels.
				int wanted = expected.getRaster().getNumBands() == 1
								? expected.getRaster().getSample(x << shift, y << shift, 0) * 0x10101
								: expected.getRGB(x << shift, y << shift);
				for (int channel = 0; channel < 24; channel += 8) {
					sum += Math.abs((actual >> channel & 255) - (wanted >> channel & 255));
				}
			}
		}

		return (double) sum / (3 * decoder.scaledWidth * decoder.scaledHeight);
	}

	@Test
	public void decodedPixelsMatchImageIoAtFullSizeAndScaledDown() throws Exception {
		// 4:2:0 with restart markers, and 4:4:4 whose rows are an odd number of blocks
		for (int shift = 0; shift < 3; ++shift) {
			assertTrue(meanError("stubs/pages/photo420.jpg", shift) < 2);
			assertTrue(meanError("stubs/pages/photo444.jpg", shift) < 1);
		}
	}

	@Test
	public void grayscaleFilesDecodeAtFullSizeAndScaledDown() throws Exception {
		// One component in one scan, as ImageIO writes a gray image; the wide file, then the odd one.
		for (String name : new String[] { "photo420", "photo444" }) {
			BufferedImage photo = ImageIO.read(new File("stubs/pages/" + name + ".jpg"));
			BufferedImage gray = new BufferedImage(photo.getWidth(), photo.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
			gray.getGraphics().drawImage(photo, 0, 0, null);
			ImageIO.write(gray, "jpg", new File("target/gray.jpg"));
			for (int shift = 0; shift < 3; ++shift) {
				assertTrue(meanError("target/gray.jpg", shift) < 1);
			}
		}
	}

	@Test(timeout = 10000)
	public void truncatedFilesAreRefused() throws Exception {
		byte[] data = Files.readAllBytes(Paths.get("stubs/pages/photo420.jpg"));
		for (int length = 0; length < data.length - 2; length += 97) {
			JpegDecoder decoder = new JpegDecoder();
			assertTrue(decoder.decode(data, 0, length, 1, false) != 0 || decoder.state != 6);
		}
	}
}
