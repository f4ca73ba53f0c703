/*
 * Tests a Processing game sketch in two ways: whole runs, and its rules in isolation. In whole
 * runs, start() launches a real sketch on Processing's own thread, key() and type() post key
 * events to it, and waitFor() polls its public and private state until a condition holds or 30
 * seconds pass. The rule tests never start the sketch: they build stages, heroes and enemies
 * straight on the instance m and call update() by hand. Reflection helpers read private fields
 * such as the hero, the image and sound maps and the entity list, because the tests have no other
 * way to reach them.
 */
import static org.junit.Assert.*;

import ddf.minim.AudioPlayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import processing.core.PApplet;
import processing.event.KeyEvent;

// The jobs of ../shared/jobs.md, each through a sketch that Processing runs, then the rules they rest on.
public class maingameTest {
	/**
	 * The key of the looping background track in the resources' sound map. After game over and
	 * after a clear, the tests expect no entry under it.
	 */
	static final String BGM = "bgm&se/maingame_bgm.wav";
	maingame sketch;

	@After
	public void stopSketch() {
		// The rule tests never call start(), so sketch stays null and nothing is disposed for
		// them.
		if (sketch != null) sketch.dispose();
	}

	// --- the jobs ---

	@Test
	public void startsOnTheTitleWithTheMusicLooping() throws Exception {
		start();
		// A key in the resources' image map is the tests' sign that an image has been loaded for a
		// screen.
		waitFor("the title drawn", () -> images().containsKey("Title.png"));
		assertEquals(640, sketch.width);
		assertEquals(480, sketch.height);
		assertEquals(maingame.GameStatus.Title, sketch.gameStatus);
		assertTrue("music playing", music().isPlaying());
	}

	@Test
	public void titleKeyShowsTheAnimatedTutorial() throws Exception {
		start();
		type('a');
		waitFor("the tutorial animated", () -> images().containsKey("operating8.png"));
		assertEquals(maingame.GameStatus.Tutorial, sketch.gameStatus);
	}

	@Test
	public void tutorialKeyStartsTheLevelWithTheHeroOnTheFloor() throws Exception {
		maingame.Hero hero = play();
		// The level is 60 tiles wide and holds 8 enemies. The hero's y range leaves a few pixels
		// for settling on the floor.
		assertEquals(60, sketch.game._stage.width());
		assertEquals(8, enemies().size());
		assertEquals(0, hero.x(), 0);
		assertTrue(hero.y() >= 176 && hero.y() < 180);
		for (String image : new String[] { "back3.png", "floor2.png", "player_run1.png", "Dog1.png", "Bird1.png", "HPIro1.png", "HPCabar1.png" })
			assertTrue(image, images().containsKey(image));
	}

	@Test
	public void arrowsWalkAndJumpAndEnemiesMoveLeft() throws Exception {
		maingame.Hero hero = play();
		List<maingame.Entity> enemies = enemies();
		float[] startX = new float[8];
		for (int i = 0; i < 8; i++)
			startX[i] = enemies.get(i).x();
		float ground = hero.y();
		key(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.UP);
		// The hero must rise more than 15 pixels. It counts as landed only once it can jump again
		// and is back within 4 pixels of the ground height.
		waitFor("jumped", () -> hero.y() < ground - 15);
		key(KeyEvent.RELEASE, (char) PApplet.CODED, PApplet.UP);
		waitFor("landed", () -> hero._enableToJumped && Math.abs(hero.y() - ground) < 4);
		key(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.RIGHT);
		waitFor("walked right", () -> hero.x() >= 20);
		type('x');
		// Typing 'x' clears the held right key. The hero's x and y must then stay exactly the same
		// over 10 frames.
		waitFor("x stops the walk", () -> !hero._rightKey);
		float stopped = hero.x(), standing = hero.y();
		waitFrames(10);
		assertEquals(stopped, hero.x(), 0);
		assertEquals(standing, hero.y(), 0);
		key(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.LEFT);
		waitFor("walked left", () -> hero.x() <= stopped - 10);
		// Each of the 8 enemies is compared with its own starting x, so every one must have moved
		// left.
		for (int i = 0; i < 8; i++)
			assertTrue("enemies move left", enemies.get(i).x() < startX[i]);
	}

	@Test
	public void zShocksKillTheDogAhead() throws Exception {
		maingame.Hero hero = play();
		type('z');
		waitFor("a shock flying right", () -> entities().stream().anyMatch(e -> e instanceof maingame.Shock && e.x() > hero.x() + 8));
		// The test keeps typing 'z' every 150 ms until an enemy is gone or 30 seconds pass. The
		// enemy count must then drop from 8 to exactly 7.
		for (long end = System.currentTimeMillis() + 30000; enemies().size() == 8 && System.currentTimeMillis() < end; Thread.sleep(150))
			type('z');
		assertEquals("the dog killed", 7, enemies().size());
		assertTrue(images().containsKey("effect_8.png"));
		waitFor("the shocks gone", () -> entities().stream().noneMatch(e -> e instanceof maingame.Shock));
	}

	@Test
	public void theDogWalkingIntoTheHeroEndsTheGame() throws Exception {
		maingame.Hero hero = play();
		// With no input, the dog reaches the hero and the game ends. Bands 2, 3, 5 and 6 of the
		// hit-point bar must have been loaded on the way down.
		waitFor("game over", () -> sketch.gameStatus == maingame.GameStatus.Gameover);
		assertTrue(hero.hitPoint() <= 0);
		for (String band : new String[] { "HPCabar2.png", "HPCabar3.png", "HPCabar5.png", "HPCabar6.png" })
			assertTrue(band, images().containsKey(band));
		waitFor("the game-over screen", () -> images().containsKey("Gameover.png"));
		assertNull("music closed", music());
	}

	@Test
	public void walkingPastTheRightEndClearsTheLevel() throws Exception {
		clearSmallLevel();
		waitFor("the clear screen", () -> images().containsKey("clear.png"));
		assertNull("music closed", music());
	}

	@Test
	public void afterTheEndrollANewGameStartsAfresh() throws Exception {
		clearSmallLevel();
		type('a');
		waitFor("the endroll", () -> images().containsKey("endroll.png"));
		type('a');
		// After the endroll, the track is loaded and playing again, not just the title state
		// restored.
		waitFor("the title with the music looping again", () -> sketch.gameStatus == maingame.GameStatus.Title && music() != null && music().isPlaying());
		maingame.Hero hero = playFromTitle();
		assertEquals(0, hero.x(), 0);
		// The hero starts over at x 0 with 50 hit points.
		assertEquals(50, hero.hitPoint());
		assertFalse(sketch.game.isGoal());
	}

	// --- the rules ---

	maingame m = new maingame();

	@Test
	public void stageLoaderReadsTheMapColours() throws Exception {
		m.sketchPath();
		// The map is one row of five pixels. The black pixel becomes a Block at column 0, red
		// gives a Dog at x 16, and green gives a Bird at x 32 (16 pixels per column). White and
		// blue give Empty tiles and no enemy.
		File map = map(new int[] { 0xFF000000, 0xFFFF0000, 0xFF00FF00, 0xFFFFFFFF, 0xFF0000FF });
		List<maingame.Entity> enemies = new ArrayList<>();
		maingame.Stage stage = m.new StageLoader().loadStage(map.getAbsolutePath(), enemies);
		assertEquals(5, stage.width());
		assertEquals(maingame.TileType.Block, stage.fieldTileType(0, 0));
		for (int x = 1; x < 5; x++)
			assertEquals(maingame.TileType.Empty, stage.fieldTileType(x, 0));
		assertEquals(2, enemies.size());
		assertEquals(maingame.EnemyType.Dog, ((maingame.Enemy) enemies.get(0))._enemytype);
		assertEquals(16, enemies.get(0).x(), 0);
		assertEquals(maingame.EnemyType.Bird, ((maingame.Enemy) enemies.get(1))._enemytype);
		assertEquals(32, enemies.get(1).x(), 0);
	}

	@Test
	public void outsideTheFieldIsEmpty() {
		maingame.Stage stage = m.new Stage(2, 2);
		// Both writes fall outside the 2×2 field and must have no effect. The reads outside it
		// return Empty.
		stage.fieldTileType(2, 0, maingame.TileType.Block);
		stage.fieldTileType(0, -1, maingame.TileType.Block);
		for (int[] p : new int[][] { { -1, 0 }, { 2, 0 }, { 0, -1 }, { 0, 2 } })
			assertEquals(maingame.TileType.Empty, stage.fieldTileType(p[0], p[1]));
	}

	@Test
	public void aBlockStopsTheWalkAndHoldsTheHeroUp() {
		maingame.Stage stage = floor(6);
		// The block sits on top of the floor at column 4. The first 100 updates let the hero drop
		// onto the floor before it walks right.
		stage.fieldTileType(4, 11, maingame.TileType.Block);
		maingame.Hero hero = m.new Hero();
		hero.setStage(stage);
		for (int i = 0; i < 100; i++)
			hero.update();
		hero.keyPressed((char) PApplet.CODED, PApplet.RIGHT);
		for (int i = 0; i < 100; i++)
			hero.update();
		// The hero stops flush against the block: its left edge 4 × 16 = 64, less 16, gives 48.
		assertEquals(48, hero.x(), 0);
		assertTrue(hero.y() >= 176 && hero.y() < 180);
	}

	@Test
	public void theCollisionTreeFindsOnlyOverlappingOthers() {
		maingame.Entity hero = m.new Hero();
		maingame.Entity near = m.new Enemy(10, 74, maingame.EnemyType.Dog);
		maingame.Entity far = m.new Enemy(100, 80, maingame.EnemyType.Dog);
		maingame.Entity below = m.new Enemy(0, 96, maingame.EnemyType.Bird);
		// Near at (10, 74) overlaps the hero's starting box, while far at x 100 and below at y 96
		// do not. A query leaves out the entity it is asked about, so each of the overlapping pair
		// finds only the other.
		maingame.AABBNode tree = m.new AABBNode(new ArrayList<>(Arrays.asList(far, hero, below, near)));
		assertEquals(Arrays.asList(near), tree.detectedEntities(hero));
		assertEquals(Arrays.asList(hero), tree.detectedEntities(near));
	}

	@Test
	public void dogsFallAndBirdsFlyLevel() {
		// A 3×15 stage with no blocks, so nothing holds the enemies up.
		maingame.Stage air = m.new Stage(3, 15);
		maingame.Enemy dog = m.new Enemy(0, 80, maingame.EnemyType.Dog);
		maingame.Enemy bird = m.new Enemy(0, 80, maingame.EnemyType.Bird);
		dog.setStage(air);
		bird.setStage(air);
		for (int i = 0; i < 10; i++) {
			dog.update();
			bird.update();
		}
		// Over 10 updates the dog moves 0.5 pixels a frame to x −5 and falls. The bird moves 1
		// pixel a frame to x −10 and keeps its height.
		assertEquals(-5, dog.x(), 0.01);
		assertTrue(dog.y() > 90);
		assertEquals(-10, bird.x(), 0.01);
		assertEquals(80, bird.y(), 0);
	}

	@Test
	public void anEnemyDiesOfShocksOnlyAndIsRemoved() throws Exception {
		maingame.Enemy bird = m.new Enemy(64, 80, maingame.EnemyType.Bird);
		newGame(floor(6), bird);
		// Hits from the hero or another enemy must not hurt it.
		bird.callCollidingEvent(maingame.EntityTypes.Hero);
		bird.callCollidingEvent(maingame.EntityTypes.Enemy);
		for (int i = 0; i < 4; i++)
			bird.callCollidingEvent(maingame.EntityTypes.Shock);
		// Four shocks are not enough. The fifth kills it, and it leaves the entity list only at
		// the next game update.
		m.game.update();
		assertTrue(entities(m).contains(bird));
		bird.callCollidingEvent(maingame.EntityTypes.Shock);
		m.game.update();
		assertFalse(entities(m).contains(bird));
	}

	@Test
	public void theGameEndsAtNoHitPointsAtAFallAndPastTheRightEnd() throws Exception {
		maingame.Game game = m.game;
		maingame.Hero hero = newGame(m.new Stage(3, 15));
		for (int frame = 0; frame < 60; frame++) {
			game.update();
			// Without a floor, the hero falls. The game is over in exactly the frames where its y
			// passes 240, the bottom of 15 rows of 16 pixels.
			assertEquals(hero.y() > 240, game.isGameover());
		}
		assertTrue(game.isGameover());

		maingame.Entity[] dogs = new maingame.Entity[4];
		for (int i = 0; i < 4; i++)
			dogs[i] = m.new Enemy(24, 176, maingame.EnemyType.Dog);
		hero = newGame(floor(3), dogs);
		for (int frame = 0; frame < 60; frame++) {
			game.update();
			assertEquals(hero.hitPoint() <= 0, game.isGameover());
		}
		assertTrue(game.isGameover());

		hero = newGame(floor(3));
		for (int frame = 0; frame < 40; frame++)
			game.update();
		game.keyPressed((char) PApplet.CODED, PApplet.RIGHT);
		for (int frame = 0; frame < 30 && !game.isGoal(); frame++) {
			game.update();
			// The goal is reached exactly when x passes 48, the right end of 3 tiles × 16. It must
			// not count as game over.
			assertEquals(hero.x() > 48, game.isGoal());
		}
		assertTrue(game.isGoal());
		assertFalse(game.isGameover());
	}

	// --- helpers ---

	// A game set up as the sketch does, then given this stage and these enemies.
	maingame.Hero newGame(maingame.Stage stage, maingame.Entity... enemies) throws Exception {
		m.sketchPath();
		m.game.setup();
		// The test's stage replaces the one setup built before the entities are set up. The hero
		// is then read back by reflection.
		m.game._stage = stage;
		m.game.setupEntities(new ArrayList<>(Arrays.asList(enemies)));
		return (maingame.Hero) field(m.game, "_hero");
	}

	maingame.Stage floor(int width) {
		// Blocks fill row 12 of 15, the same row clearSmallLevel paints black in its map.
		maingame.Stage stage = m.new Stage(width, 15);
		for (int x = 0; x < width; x++)
			stage.fieldTileType(x, 12, maingame.TileType.Block);
		return stage;
	}

	// data/stage.png in a new sketch folder, one row of colours a row of the map
	static File map(int[]... rows) throws Exception {
		// The width comes from the first row, so all rows must be the same length. TYPE_INT_RGB
		// keeps no alpha, so colours are given with a full 0xFF alpha byte.
		BufferedImage image = new BufferedImage(rows[0].length, rows.length, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < rows.length; y++)
			for (int x = 0; x < rows[y].length; x++)
				image.setRGB(x, y, rows[y][x]);
		// clearSmallLevel hands the parent of data/, the temp folder, to the sketch as its path,
		// so the sketch loads this map as its stage.
		File file = new File(Files.createTempDirectory("maingame").toFile(), "data/stage.png");
		file.getParentFile().mkdirs();
		ImageIO.write(image, "png", file);
		return file;
	}

	void start(String... args) throws Exception {
		sketch = new maingame();
		// The sketch name goes after any options. Waiting past frame 1 makes sure setup has run
		// and drawing has begun.
		PApplet.runSketch(PApplet.concat(args, new String[] { "maingame" }), sketch);
		waitFor("the first frame", () -> sketch.frameCount > 1);
	}

	maingame.Hero playFromTitle() throws Exception {
		type('a');
		waitFor("the tutorial", () -> sketch.gameStatus == maingame.GameStatus.Tutorial);
		type('a');
		waitFor("the game", () -> sketch.gameStatus == maingame.GameStatus.Playing);
		maingame.Hero hero = (maingame.Hero) field(sketch.game, "_hero");
		// A hero that can jump is taken to be standing on the floor.
		waitFor("the hero on the floor", () -> hero._enableToJumped);
		return hero;
	}

	maingame.Hero play() throws Exception {
		start();
		return playFromTitle();
	}

	// A level three tiles wide with a floor: walking right clears it.
	void clearSmallLevel() throws Exception {
		int[][] rows = new int[15][3];
		for (int[] row : rows)
			Arrays.fill(row, 0xFFFFFFFF);
		Arrays.fill(rows[12], 0xFF000000);
		File map = map(rows);
		start("--sketch-path=" + map.getParentFile().getParent());
		playFromTitle();
		key(KeyEvent.PRESS, (char) PApplet.CODED, PApplet.RIGHT);
		waitFor("cleared", () -> sketch.gameStatus == maingame.GameStatus.Clear);
		key(KeyEvent.RELEASE, (char) PApplet.CODED, PApplet.RIGHT);
	}

	void key(int action, char key, int keyCode) {
		// postEvent queues the event for the sketch's thread, so its effect appears only on a
		// later frame. That is why each key is followed by a waitFor.
		sketch.postEvent(new KeyEvent(null, System.currentTimeMillis(), action, 0, key, keyCode));
	}

	void type(char key) {
		// The key code is the upper-case letter, as the platform reports for letter keys.
		key(KeyEvent.PRESS, key, Character.toUpperCase(key));
		key(KeyEvent.RELEASE, key, Character.toUpperCase(key));
	}

	void waitFrames(int frames) throws Exception {
		// The target frame is fixed before waiting, counted from the frame count at the call.
		int end = sketch.frameCount + frames;
		waitFor(frames + " frames", () -> sketch.frameCount >= end);
	}

	static void waitFor(String what, BooleanSupplier condition) throws Exception {
		// The condition is checked before the first sleep, so a condition that already holds
		// returns at once. Otherwise it is polled every 5 ms until 30 seconds have passed.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(5))
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
	}

	static Object field(Object owner, String name) {
		try {
			// getDeclaredField searches only the object's exact runtime class. A missing field
			// fails the test as an AssertionError.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> images() {
		return (Map<String, Object>) field(sketch.resources, "_images");
	}

	@SuppressWarnings("unchecked")
	AudioPlayer music() {
		return ((Map<String, AudioPlayer>) field(sketch.resources, "_sounds")).get(BGM);
	}

	List<maingame.Entity> entities() {
		return entities(sketch);
	}

	List<maingame.Entity> enemies() {
		List<maingame.Entity> enemies = entities();
		// Enemies are filtered out of the copy, not out of the game's own list.
		enemies.removeIf(e -> !(e instanceof maingame.Enemy));
		return enemies;
	}

	// A copy of the game's entities that the sketch's thread may change meanwhile.
	static List<maingame.Entity> entities(maingame owner) {
		List<maingame.Entity> copy = new ArrayList<>();
		// toArray takes one snapshot of the list, and null slots are skipped.
		for (Object e : ((List<?>) field(owner.game, "_entities")).toArray())
			if (e != null) copy.add((maingame.Entity) e);
		return copy;
	}
}
