/*
 * Checks the data readers on a booted game: TileMap levels, cells off the map and scroll limits,
 * then AnimationPlayer descriptors advanced by drawDesc with a null Graphics. Each test boots its
 * own Phone and reads the game's shared map or animations.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The readers' rules over the data files: TileMap levels and scrolling at the map's edges,
 * AnimationPlayer descriptors.
 */
public class DataRulesTest
{
	@Test
	public void levelsLoadByIndexAndCellsOffTheMapReadAsHidden() throws Exception
	{
		// Level 2 and level 0 hold different tiles at (20,5). Cells (-1,0), (24,0) and anything in
		// layer 1 read -127, so the map is 24 columns wide and layer 0 is its only layer. Level 3
		// does not load.
		PuzzleGame game = Phone.boot(false).game;
		TileMap map = game.map;
		assertTrue(map.load("/res/176x220.jMef", 2));
		assertEquals(7, map.getTile(0, 20, 5));
		assertTrue(map.load("/res/176x220.jMef", 0));
		assertEquals(1, map.getTile(0, 20, 5));
		assertEquals(7, map.getTile(0, 5, 9));
		assertEquals(-127, map.getTile(0, -1, 0));
		assertEquals(-127, map.getTile(0, 24, 0));
		assertEquals(-127, map.getTile(1, 0, 0));
		assertFalse(map.load("/res/176x220.jMef", 3));
		// tileSize is static, so the finally block puts it back; without that, the zeroed sizes
		// would reach every later test that builds a TileMap.
		int[] size = TileMap.tileSize;
		TileMap.tileSize = new int[2];
		try
		{
			assertFalse(new TileMap(game.animations, 0, 0, 0, 0, 176, 208, new int[] { 8 }, new int[] { 8 }, 0).load("/res/176x220.jMef", 3));
		}
		finally
		{
			TileMap.tileSize = size;
		}
	}

	@Test
	public void scrollingStopsAtTheMapEdges() throws Exception
	{
		// Column 12 sits at pixel 192, so tiles are 16 pixels wide, and 24 columns are 384. The
		// widest scroll is 384 - 176 = 208: asking for 20 more from 192 moves only 16. At 0 or
		// 208, a step toward that edge returns 0. Direction 2 lowers x, 3 raises it and 1 raises
		// y. Row 6 sits at 96, and y stops at 112.
		TileMap map = Phone.boot(false).game.map;
		map.load("/res/176x220.jMef", 0);
		assertEquals(0, map.scroll(8, 2));
		assertEquals(8, map.scroll(8, 3));
		map.setPosition(12, 0);
		assertEquals(192, map.pixelPos[0]);
		assertEquals(16, map.scroll(20, 3));
		assertEquals(208, map.pixelPos[0]);
		assertEquals(0, map.scroll(8, 3));
		assertEquals(8, map.scroll(8, 2));
		map.setPosition(0, 6);
		assertEquals(16, map.scroll(30, 1));
		assertEquals(112, map.pixelPos[1]);
	}

	@Test
	public void descriptorsStopLoopBounceAndRunBackwards() throws Exception
	{
		// Done means the last tick has passed. Two frames of two ticks, or two frames of one tick
		// looped twice, both make 4 ticks, so three draws leave them running and the fourth ends
		// them. A last argument of 0 on page 0 has not ended after 20 draws.
		AnimationPlayer animations = Phone.boot(false).game.animations;
		// node 1 page 17: two frames of two ticks each, played once
		short[] once = animations.newDrawDesc(0, 0, 1, 17, 1, 0, -1, 0);
		for(int i = 0; i < 3; i++)
			animations.drawDesc(null, once);
		assertFalse(AnimationPlayer.isAnimationDone(once));
		animations.drawDesc(null, once);
		assertTrue(AnimationPlayer.isAnimationDone(once));
		assertEquals(once[10], once[8]);
		// node 1 page 0: two frames of one tick, looped twice
		short[] loop = animations.newDrawDesc(0, 0, 1, 0, 2, 0, -1, 2);
		for(int i = 0; i < 3; i++)
			animations.drawDesc(null, loop);
		assertFalse(AnimationPlayer.isAnimationDone(loop));
		animations.drawDesc(null, loop);
		assertTrue(AnimationPlayer.isAnimationDone(loop));
		short[] endless = animations.newDrawDesc(0, 0, 1, 0, 2, 0, -1, 0);
		for(int i = 0; i < 20; i++)
			animations.drawDesc(null, endless);
		assertFalse(AnimationPlayer.isAnimationDone(endless));
		// With 4 as the fifth argument and 1 as the last, slot 12 holds -4 after two draws and the
		// descriptor ends on the third. A fifth argument of -1 starts with slot 10 equal to slot
		// 8, as a finished one-shot does, and 0 is done before any draw. Page 33 and node -1 both
		// give null.
		short[] bounce = animations.newDrawDesc(0, 0, 1, 0, 4, 0, -1, 1);
		animations.drawDesc(null, bounce);
		animations.drawDesc(null, bounce);
		assertEquals(-4, bounce[12]);
		assertFalse(AnimationPlayer.isAnimationDone(bounce));
		animations.drawDesc(null, bounce);
		assertTrue(AnimationPlayer.isAnimationDone(bounce));
		short[] back = animations.newDrawDesc(0, 0, 1, 17, -1, 0, -1, 0);
		assertEquals(back[10], back[8]);
		assertTrue(AnimationPlayer.isAnimationDone(animations.newDrawDesc(0, 0, 1, 17, 0, 0, -1, 0)));
		assertNull(animations.newDrawDesc(0, 0, 1, 33, 1, 0, -1, 0));
		assertNull(animations.newDrawDesc(0, 0, -1, 0, 1, 0, -1, 0));
	}
}
