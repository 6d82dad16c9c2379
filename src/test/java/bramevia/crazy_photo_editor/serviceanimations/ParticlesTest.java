/*
 * Steps four particle types through their motion rules on small canvases. Falling types must
 * restart at -10 once past the bottom, and rising types must restart at the canvas height once
 * past the top, within 300 steps. A touched heart must move away from the touch point for a fixed
 * number of steps and then go back to rising. The first test uses a shared 10x10 bitmap.
 */
package bramevia.crazy_photo_editor.serviceanimations;

import static org.junit.Assert.*;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticlesTest {

	private final Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

	@Test
	public void particlesWrapBackInAtTheirStartingEdge() {
		// canvas 50 wide, 100 high; rain takes the width first
		Snow_Particles snow = new Snow_Particles(b, 100, 50);
		PhotoRain rain = new PhotoRain(b, 50, 100);
		Bubble_to_up bubble = new Bubble_to_up(b, 100, 50);
		Heart_ToUp heart = new Heart_ToUp(b, 100, 50, 0);
		// Starting x values, used to check that particles without sway keep their column until
		// they wrap.
		float snowX = snow.getX(), bubbleX = bubble.getX();
		boolean snowWrapped = false, rainWrapped = false, bubbleWrapped = false, heartWrapped = false;
		for (int i = 0; i < 300; i++) {
			float s = snow.getY(), r = rain.getY(), u = bubble.getY(), h = heart.getY();
			// without sway they keep their line until they come in again
			assertTrue((snowWrapped || snow.getX() == snowX) && (bubbleWrapped || bubble.getX() == bubbleX));
			snow.handleFalling(false);
			rain.handleFalling(true);
			bubble.handleFalling(false);
			heart.handleFalling(true);
			// With sway on, rain and heart must stay between -10 and the 50 px canvas width.
			assertTrue(rain.getX() >= -10 && rain.getX() <= 50 && heart.getX() >= -10 && heart.getX() <= 50);
			// A drop in y can only mean a wrap: the previous y must be past 97 and the new y
			// exactly -10.
			if (snow.getY() < s) {
				assertTrue(s > 97 && snow.getY() == -10);
				snowWrapped = true;
			}
			if (rain.getY() < r) {
				assertTrue(r > 86 && rain.getY() == -10);
				rainWrapped = true;
			}
			// A rise in y can only mean a wrap back to the bottom edge, 100.
			if (bubble.getY() > u) {
				assertTrue(u < -7 && bubble.getY() == 100);
				bubbleWrapped = true;
			}
			if (heart.getY() > h) {
				assertTrue(h < -6 && heart.getY() == 100);
				heartWrapped = true;
			}
		}
		// Each of the four types must have wrapped at least once in the 300 steps.
		assertTrue(snowWrapped && rainWrapped && bubbleWrapped && heartWrapped);

		// a new count starts each path again at its edge
		snow.setTouched(true);
		snow.setCount();
		bubble.setCount();
		assertTrue(snow.getY() == -10 && !snow.isTouched() && bubble.getY() == 100);
	}

	@Test
	public void touchedParticleMovesAwayThenGoesOn() {
		// A 1000x1000 canvas; with 4 as the last argument the bitmap is 20 px wide, so the centre
		// is x + 10.
		Heart_ToUp heart = new Heart_ToUp(b, 1000, 1000, 4);
		assertEquals(20, heart.getBitmap().getWidth());
		float x = heart.getX(), y = heart.getY();
		// touched 5 px beside its centre, on the side away from the middle of the canvas
		float touchX = x + 10 + (x < 490 ? -5 : 5), touchY = y + 10;
		heart.setTouched(true);
		heart.handleTouched(touchX, touchY);
		// The first step moves the heart 10 px horizontally away from the touch point and leaves y
		// unchanged.
		assertEquals(x < 490 ? x + 10 : x - 10, heart.getX(), 0.01);
		assertEquals(y, heart.getY(), 0.01);
		int steps = 1;
		while (heart.isTouched()) {
			heart.handleTouched(touchX, touchY);
			steps++;
		}
		// Touch handling must end by itself after 21 calls, counting the first.
		assertEquals(21, steps);
		// The centre ends 205 px from the touch point, 200 px beyond its first 5.
		assertEquals(205, Math.abs(heart.getX() + 10 - touchX), 0.01);
		heart.handleFalling(false);
		// Once the touch ends, handleFalling moves the heart up again.
		assertTrue(heart.getY() < y);
	}
}
