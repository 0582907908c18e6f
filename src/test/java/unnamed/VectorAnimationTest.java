/*
 * Tests VectorAnimation against BVG files that are built byte by byte and written beside the test
 * classes. The tests cover the version check, drawing every shape kind at an offset, frame-order
 * bounds and how advance wraps. bvg writes the header and both layers, shapes supplies the first
 * layer's bytes, and pixel reads a drawn colour back for comparison.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class VectorAnimationTest extends MidletTest
{
	/** Writes a BVG file of the given version whose first layer holds the shapes and whose second is empty. */
	private static String bvg(String name, int version, byte[] shapes, int shapeCount) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// After the 'BVG' magic and the version byte, the header byte 2 matches the frame count of
		// 2 that the frame test expects.
		out.write(new byte[] {'B', 'V', 'G', (byte) version, 2});
		// The first layer is its byte length as a short, then its shape count as one byte, then
		// the shape bytes.
		out.writeShort(shapes.length);
		out.writeByte(shapeCount);
		out.write(shapes);
		// These three zero bytes are the second layer, with a zero length short and a zero count
		// byte.
		out.write(new byte[] {0, 0, 0});
		// The file goes in the directory the test classes load from, so VectorAnimation can find
		// it by name. This needs that root to be a plain directory rather than a jar.
		FileOutputStream file = new FileOutputStream(new File(VectorAnimationTest.class.getResource("/").toURI().getPath(), name));
		file.write(bytes.toByteArray());
		file.close();
		return name;
	}

	private static byte[] shapes() throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeByte(99); // unknown: one byte, skipped
		out.writeByte(83); // filled rectangle
		// Each rectangle is x, y, width and height as shorts, followed by three RGB bytes.
		out.writeShort(0); out.writeShort(0); out.writeShort(4); out.writeShort(4);
		out.write(new byte[] {(byte) 0xFF, 0, 0});
		out.writeByte(82); // outlined rectangle
		out.writeShort(10); out.writeShort(0); out.writeShort(4); out.writeShort(4);
		out.write(new byte[] {0, (byte) 0xFF, 0});
		out.writeByte(66); // filled arc, 0 to 360 degrees
		out.writeShort(20); out.writeShort(0); out.writeShort(8); out.writeShort(8);
		// After the colour comes a start byte of 0 and a short 0x0168, which is 360.
		out.write(new byte[] {0, 0, (byte) 0xFF, 0x00, 0x01, 0x68});
		out.writeByte(65); // outlined arc
		out.writeShort(30); out.writeShort(0); out.writeShort(8); out.writeShort(8);
		out.write(new byte[] {(byte) 0xFF, (byte) 0xFF, 0, 0x00, 0x01, 0x68});
		out.writeByte(76); // polyline of two points
		out.writeByte(2);
		out.writeShort(0); out.writeShort(20); out.writeShort(9); out.writeShort(20);
		out.write(new byte[] {(byte) 0xFF, 0, (byte) 0xFF});
		out.writeByte(73); // whole image 6
		// This is x and y, a zero byte, and then the image number as a short.
		out.writeShort(20); out.writeShort(20); out.writeByte(0); out.writeShort(6);
		out.writeByte(74); // region of image 7
		out.writeShort(0); out.writeShort(30); out.writeByte(0); out.writeShort(7);
		// These four bytes give the region, so only a two-by-two part of image 7 is drawn.
		out.write(new byte[] {0, 0, 2, 2});
		return bytes.toByteArray();
	}

	private static int pixel(Image image, int x, int y)
	{
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Masking drops the alpha byte, so the asserts compare RGB only.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	public void onlyVersionOnePointFourIsRead() throws Exception
	{
		try
		{
			new VectorAnimation(bvg("v13.bvg", 0x13, new byte[0], 0));
			fail();
		}
		catch (IllegalArgumentException e)
		{
			// A version byte of 0x13 is expected to show in the message as 1.3.
			assertTrue(e.getMessage(), e.getMessage().endsWith("file is version 1.3"));
		}
	}

	@Test
	public void eachShapeTypeIsReadAndDrawnAtTheOffset() throws Exception
	{
		// The count of 8 includes the unknown opcode 99 as well as the seven real shapes.
		VectorAnimation animation = new VectorAnimation(bvg("shapes.bvg", 0x14, shapes(), 8));
		animation.setOffset(1, 2);
		Image image = Image.createImage(60, 60);
		Graphics g = image.getGraphics();
		g.setColor(0);
		// The black background makes any undrawn pixel read 0.
		g.fillRect(0, 0, 60, 60);
		animation.draw(g);
		// The offset (1, 2) moves each shape one pixel right and two down, so the rectangle at
		// (0,0) covers (2,3).
		assertEquals(0xFF0000, pixel(image, 2, 3));
		// The outline at x 10 lands at x 11, and y 2 is its top edge.
		assertEquals(0x00FF00, pixel(image, 11, 2));
		// The inside of the outlined rectangle stays black.
		assertEquals(0, pixel(image, 12, 4));
		// The arc box starts at (20,0), is 8 wide and is offset by (1,2), so its centre is (25,6).
		assertEquals(0x0000FF, pixel(image, 25, 6));
		// The outlined arc's left edge is at x 31, level with the centre at y 6.
		assertEquals(0xFFFF00, pixel(image, 31, 6));
		// The line from (0,20) to (9,20) is moved down to y 22.
		assertEquals(0xFF00FF, pixel(image, 5, 22));
		assertEquals(pixel(GameResources.getImage(6), 0, 0), pixel(image, 22, 23));
		assertEquals(pixel(GameResources.getImage(7), 0, 0), pixel(image, 2, 33));
		// (4,33) lies beyond the two-pixel-wide region, so it must stay black.
		assertEquals(0, pixel(image, 4, 33));
	}

	@Test
	public void frameOrdersStayWithinTheLayersAndAdvanceWraps() throws Exception
	{
		VectorAnimation animation = new VectorAnimation(bvg("empty.bvg", 0x14, new byte[0], 0), 1);
		assertEquals(2, animation.getFrameCount());
		try
		{
			// Index 2 is past the two layers.
			animation.setFrameOrder(new int[] {0, 2});
			fail();
		}
		catch (ArrayIndexOutOfBoundsException e) {}
		try
		{
			animation.setFrameOrder(new int[0]);
			fail();
		}
		catch (IllegalArgumentException e) {}
		try
		{
			animation.setFrame(2);
			fail();
		}
		catch (IndexOutOfBoundsException e) {}

		// With the default two-frame order, the first advance stays on frame 0, the second moves
		// to frame 1 and the third wraps to frame 0. Only the wrap returns true.
		assertFalse(animation.advance());
		assertEquals(0, animation.currentFrame);
		assertFalse(animation.advance());
		assertEquals(1, animation.currentFrame);
		assertTrue(animation.advance());
		assertEquals(0, animation.currentFrame);

		// With a one-entry order and frameDelay 2, the expected results run true, false, true.
		animation.setFrameOrder(new int[] {1});
		animation.frameDelay = 2;
		assertTrue(animation.advance());
		assertFalse(animation.advance());
		assertTrue(animation.advance());
	}
}
