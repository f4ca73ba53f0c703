/*
 * Runs a side-scrolling platform game as a Processing sketch, with Minim for sound. Each frame,
 * draw() picks a branch from GameStatus. It either shows a centred title, tutorial or result
 * image, or it runs Game. keyPressed moves the status from one state to the next. Game builds a
 * Stage tile grid and its enemies from a level image through StageLoader. Every frame it rebuilds
 * an AABB tree through CollisionDetector to deliver collision events, then updates, culls and
 * draws the entities, with the camera following the hero. Resources caches images and audio by
 * file name, and Animation turns an image prefix plus a frame index into such a file name.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;

public class maingame extends PApplet {

	/**
	 * Contract shared by everything in Game's entity list. Game calls setStage once, then each
	 * frame delivers collision events, calls update, checks shouldDie, and calls draw with the
	 * origin moved to (x, y). The collision tree treats x and y as the centre of a width by height
	 * box.
	 */
	interface Entity	{
		void update();
		void draw();
		boolean shouldDie();
		void setStage(Stage s);
		
		int width();
		int height();
		float x();
		float y();
		EntityTypes type();
		void callCollidingEvent(EntityTypes type);
	}

	/**
	 * Orders entities along one axis before the tree splits them: axis 0 compares x, any other
	 * value compares y. It returns 1 when the first coordinate is smaller and 0 otherwise.
	 */
	public class EntityComparator implements Comparator<Entity> {
		private int _sortingAxis;
		
		EntityComparator(int sortingAxis) {
			_sortingAxis = sortingAxis;
		}
		
	    @Override
		public int compare(Entity entity1, Entity entity2) {
	    	if (_sortingAxis == 0) {
	    		return entity1.x() < entity2.x() ? 1 : 0;
	    	} else {
	    		return entity1.y() < entity2.y() ? 1 : 0;
	    	}
	    }
	}
	
	/**
	 * Node of a binary bounding-box tree. A leaf holds one entity. An inner node holds two
	 * children, each built from one half of its entities after sorting. Game always passes a list
	 * that includes the hero, so the list is not empty.
	 */
	class AABBNode {
		private boolean _isLeaf;
		private List<AABBNode> _next;
		private Entity _entity;
		private PVector _min;
		private PVector _max;
		
		/**
		 * The list is sorted in place and each child gets a subList view of it, so building the
		 * tree reorders the caller's list (Game's _entities). Example: five entities sort along
		 * the longer axis and split into children of two and three.
		 */
		AABBNode(List<Entity> entities) {
			_isLeaf = entities.size() == 1;
			
			if (!isLeaf()) {
				int sortingAxis = sortingAxis(entities);
				sort(entities, sortingAxis);
				
				generateNexts(entities);
			} else {
				_entity = entities.get(0);
				// Integer halving: a 16-wide entity at x = 40 gets a box from 32 to 48.
				_min = new PVector(_entity.x() - _entity.width() / 2, _entity.y() - _entity.height() / 2);
				_max = new PVector(_entity.x() + _entity.width() / 2, _entity.y() + _entity.height() / 2);
			}
		}
		
		public boolean isLeaf() {
			return _isLeaf;
		}
		
		/**
		 * Collects every other entity whose leaf box overlaps the query's box, and skips any
		 * subtree whose own box misses it. The comparisons are strict, so boxes that only touch do
		 * not count. Example: a query spanning x -8 to 8 misses a leaf whose _min.x is 8, because
		 * 8 > 8 is false.
		 */
		public List<Entity> detectedEntities(Entity entity) {
			List<Entity> detected = new ArrayList<Entity>();
			
			boolean isColliding = 
				entity.x() + entity.width() / 2 > _min.x &&
				entity.x() - entity.width() / 2 < _max.x &&
				entity.y() + entity.height() / 2 > _min.y &&
				entity.y() - entity.height() / 2 < _max.y;
				
			if (isColliding) {
				if (_isLeaf) {
					// Compared by reference, so an entity never reports itself.
					if (_entity != entity) {
						detected.add(_entity);
					}
				} else {
					detected.addAll(_next.get(0).detectedEntities(entity));
					detected.addAll(_next.get(1).detectedEntities(entity));
				}
			}
			
			return detected;
		}
		
		/**
		 * The first half gets size/2 entities and the second gets the rest (3 gives 1 and 2). With
		 * two or more entities both halves are non-empty, so the recursion ends at leaves.
		 */
		private void generateNexts(List<Entity> entities) {
			int size = entities.size();
			
			_next = new ArrayList<AABBNode>();
			_next.add(new AABBNode(entities.subList(0, size / 2)));
			_next.add(new AABBNode(entities.subList(size / 2, size)));
		}

		private void sort(List<Entity> entities, int sortingAxis) {
			EntityComparator comparator = new EntityComparator(sortingAxis);
			Collections.sort(entities, comparator);
		}
		
		/**
		 * Accumulates the bounding corners of all entities and stores them in the node's _min and
		 * _max. It then returns 0 (sort by x) when the box is wider than tall. Because min and max
		 * start at (0,0), the box always contains the origin.
		 */
		private int sortingAxis(List<Entity> entities) {
			PVector min = new PVector(0, 0);
			PVector max = new PVector(0, 0);
			
			for (Entity entity : entities) {
				min.x = min(min.x, entity.x() - entity.width() / 2);
				max.x = max(max.x, entity.x() + entity.width() / 2);
				min.y = min(min.y, entity.y() - entity.height() / 2);
				max.y = max(max.y, entity.y() + entity.height() / 2);
			}
			
			_min = min;
			_max = max;
			
			PVector d = max.sub(min);
			// Equal width and height choose axis 1, sorting by y.
			return d.x > d.y? 0 : 1;	
		}
	}
	//表示必要なファイルを読み込む。Imagesは画像を読み込む用、minimは音楽用
	Resources resources = new Resources();
	
	// 表示倍率
	static int displayScale = 2;

	/**
	 * One Game object lasts for the whole run. Leaving Tutorial calls its setup again, so each
	 * round starts fresh.
	 */
	Game game = new Game();
	/**
	 * Tutorial frames operating1.png to operating8.png. tutocount cycles through 0 to 7 to pick
	 * the frame.
	 */
	Animation _animation;
	int tutocount;

	//ここからゲームの状態を記録しておく変数を用意しよう enum GameStatusは最後に

	GameStatus gameStatus;

	/**
	 * Creates a 640x480 window (320x240 logical pixels times displayScale). A failure to create
	 * Minim is swallowed, and every Resources audio call also swallows exceptions, so audio
	 * problems only mean silence.
	 */
	public void setup() {
		_animation = new Animation("operating", 8);
		surface.setSize(320 * displayScale, 240 * displayScale);
		try{
			// 音楽はminimから読み込む
			resources.minim = new Minim(this);
		} catch (Exception e) {
		}
		//音楽ファイルを読み込む
		resources.loop("bgm&se/maingame_bgm.wav");
		//ゲームの状態はとりあえず「Title」から始まるように
		gameStatus = GameStatus.Title;
		game.setup();
	}

	/**
	 * Clears the screen and scales by displayScale, so every branch draws in 320x240 logical
	 * coordinates. The outer popMatrix removes the scale and any other transforms before the next
	 * frame.
	 */
	public void draw() {
		println(gameStatus);
		
		// 1px は2pxとして表示
		background(0f, 0f, 0f);
		pushMatrix();

		scale(displayScale, displayScale);


		// 表示に応じて処理をわける
		if(gameStatus == GameStatus.Title){
			pushMatrix();
			// Resources.draw centres each image on the current origin, so these translates place
			// the image's centre.
			translate(160, 150);
			resources.draw("Title.png");
			popMatrix();
		}

		if(gameStatus == GameStatus.Tutorial){
			pushMatrix();
			translate(160, 160.5f);
			resources.draw("operating1.png");
			_animation.draw(tutocount);
			// Both branches sleep 200 ms, which blocks the drawing thread so each tutorial frame
			// stays on screen about that long. The counter climbs to 7 and then wraps to 0.
			if(tutocount < 7){
				tutocount++;
				try{
					Thread.sleep(200);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}else{
				tutocount = 0;
				try{
					Thread.sleep(200);
				}catch(InterruptedException e){
					e.printStackTrace();
				}
			}


			popMatrix();
		}


		// Update runs before draw, and the end flags are read afterwards. If both flags become
		// true in the same frame, the goal check runs last, so Clear wins. Closing the music drops
		// it from the cache, and returning to Title reloads it.
		if(gameStatus == GameStatus.Playing){
			//gameStatusがGameStatus.Playingなら
			//ゲームをアップデート
			game.update();
			game.draw();
			if(game.isGameover()){
				gameStatus = GameStatus.Gameover;
				resources.close("bgm&se/maingame_bgm.wav");
			}
			if(game.isGoal()){
				gameStatus = GameStatus.Clear;
				resources.close("bgm&se/maingame_bgm.wav");
			}
		}
		if(gameStatus == GameStatus.Gameover){
			pushMatrix();
			translate(160, 160.5f);
			resources.draw("Gameover.png");
			popMatrix();
		}
		if(gameStatus == GameStatus.Clear){
			pushMatrix();
			translate(160, 160.5f);
			resources.draw("clear.png");
			popMatrix();
		}
		if(gameStatus == GameStatus.Endroll){
			pushMatrix();
			translate(160, 160.5f);
			resources.draw("endroll.png");
			popMatrix();
		}
		popMatrix();
	}
	//キーを押したときのイベントです。
	public void keyPressed() {
		// Any key moves the screens along: Title to Tutorial to Playing, and Gameover or Clear to
		// Endroll to Title. Only Playing passes the key on to the game.
		switch (gameStatus) {
		//システム的に次の状態に行く(Nextボタンを押すとか)場合はgameStatusを次の状態（Playing）にもっていく
			case Title:
				gameStatus = GameStatus.Tutorial;
				break;
			case Tutorial:
				// Resets the stage, hero and end flags before the round begins.
				game.setup();
				gameStatus = GameStatus.Playing;
				break;
			case Playing:
				game.keyPressed(key, keyCode);
				break;
			case Gameover:
				gameStatus = GameStatus.Endroll;
				break;
			case Clear:
				gameStatus = GameStatus.Endroll;
				break;
			case Endroll:

				gameStatus = GameStatus.Title;
				resources.loop("bgm&se/maingame_bgm.wav");
				break;
		}
	}

	public void keyReleased(){
		// Forwarded in every status, so hero key flags can change outside Playing. game already
		// exists because setup has run.
		game.keyReleased(key, keyCode);
	}

	//ここは基本的にさわらない
	static public void main(String[] passedArgs) {
		// Starts the sketch by class name and appends any command-line arguments.
		String[] appletArgs = new String[] { "maingame" };
		if (passedArgs != null) {
			PApplet.main(concat(appletArgs, passedArgs));
		} else {
			PApplet.main(appletArgs);
		}
	}


	/**
	 * Rebuilds the tree from the current entities on each update, then asks it, for every entity,
	 * which others overlap. Each overlap is reported in both directions. Example: a hero touching
	 * two enemies gets two Enemy events in one frame, and each enemy gets one Hero event.
	 */
	class CollisionDetector {

		private AABBNode _tree;
		private List<Entity[]> _detectedPairs;

		public void update(List<Entity> entities) {
			generateTree(entities);
			updateEntities(entities);
		}
		
		private void updateEntities(List<Entity> entities) {
			for (Entity from : entities) {
				for (Entity to : _tree.detectedEntities(from)) {
					from.callCollidingEvent(to.type());
				}
			}
		}
		
		private void generateTree(List<Entity> entities) {
			_tree = new AABBNode(entities);
		}
	}

	/**
	 * Holds one round: the stage, the entity list with the hero first, and the end flags. setup
	 * must run before update or draw.
	 */
	class Game {
		//ここにはゲーム用のフィールドを用意していく
		Stage _stage;
		
		private CollisionDetector _collisionDetector;
		private List<Entity> _entities = new ArrayList<Entity>();
		private List<Entity> _effects = new ArrayList<Entity>();
		private List<Entity> _enemies = new ArrayList<Entity>();
		private Hero _hero;

		// ゲームをしていけるかどうか
		private boolean _isGameover;
		private boolean _isGoal;

		Animation _hpback;
		Animation _hpfront;


		public void setup() {
			_isGameover = false;
			_isGoal = false;
			_collisionDetector = new CollisionDetector();
			
			List<Entity> loadedEnemies = new ArrayList<Entity>();
			// Reads the level image on every setup. Enemies are collected into the list as the
			// pixels are scanned.
			_stage = new StageLoader().loadStage("stage.png", loadedEnemies);
			setupEntities(loadedEnemies);

			_hpback = new Animation("HPIro", 5);
			_hpfront = new Animation("HPCabar", 6);
		}

		/**
		 * Builds a new hero, places it first in _entities, adds the enemies, and gives every
		 * entity the stage before any update runs.
		 */
		public void setupEntities(List<Entity> enemyList) {
			_entities.clear();
			_enemies.clear();
			_effects.clear();

			_hero = new Hero();
			_entities.add(_hero);
			_enemies.addAll(enemyList);
			_entities.addAll(_enemies);
			
			for (Entity entity : _entities) {
				entity.setStage(_stage);
			}
		}

		public void update() {
			updateEntities();
		}

		public void updateEntities() {
			// Collisions are tested at the positions left by the previous frame's movement, before
			// this frame's updates.
			_collisionDetector.update(_entities);
			
			
			for(Entity entity : _entities) {
				entity.update();
			}
			killEntities();

			////gemeoverを判定する条件を入れていこう

			if(_hero.hitPoint() <= 0) {
				_isGameover = true;
			}
			if(_hero.y()>240){
				_isGameover = true;
			}

			if(_stage.width() * 16 < _hero.x()){
				_isGoal = true;
			}
		}
		/**
		 * Builds a new list instead of removing entries while iterating. The hero's shouldDie
		 * always returns false, so the hero stays first.
		 */
		public void killEntities() {
			List<Entity> newList = new ArrayList<Entity>();
			for (Entity entity : _entities) {
				if (!entity.shouldDie()) {
					newList.add(entity);
				}
			}
			_entities = newList;
		}

		public void draw() {
			pushMatrix();
			// The background is centred on the logical screen centre (160,120) and does not
			// scroll.
			translate(160, 120);
			resources.draw("back3.png");
			popMatrix();



			pushMatrix();
			// The camera shifts only horizontally, by 160 minus the hero's x truncated to an int,
			// so the hero stays at screen x 160.
			translate(parseInt(-_hero.x() + 160), 0);
			_stage.draw();
			drawEntities();
			popMatrix();



			drawStatus();


			// Exactly one band matches, so the bar offset (64,8) is applied once. The outer
			// popMatrix in the sketch's draw undoes it. Example: 35 hit points choose index 2,
			// that is HPIro3.png and HPCabar3.png. Below 30 the front index runs one ahead of the
			// back index.
			if(_hero.hitPoint() >= 50){
				translate(64,8);
				_hpback.draw(0);
				_hpfront.draw(0);

			}
			if(_hero.hitPoint() < 50 && _hero.hitPoint() >= 40){
				translate(64,8);
				_hpback.draw(1);
				_hpfront.draw(1);

			}
			if(_hero.hitPoint() < 40 && _hero.hitPoint() >= 30){
				translate(64,8);
				_hpback.draw(2);
				_hpfront.draw(2);

			}
			if(_hero.hitPoint() < 30 && _hero.hitPoint() >= 20){
				translate(64,8);
				_hpback.draw(3);
				_hpfront.draw(4);

			}
			if(_hero.hitPoint() < 20){
				translate(64,8);
				_hpback.draw(4);
				_hpfront.draw(5);

			}

		}

		public void drawStatus() {
		}
		public void drawEntities() {
			// Each entity draws around its own position, truncated to whole pixels.
			for (Entity entity : _entities) {
				pushMatrix();
				translate(parseInt(entity.x()), parseInt(entity.y()));
				entity.draw();
				popMatrix();
			}
		}
		public void keyPressed(char key, int keyCode) {
			_hero.keyPressed(key, keyCode);

			//effect作成
			if(key == 'z'){
				_entities.add(new Shock(_hero.x() + 8, _hero.y() + 8));
			}
		}

		public void keyReleased(char key, int keyCode){
			_hero.keyReleased(key, keyCode);
		}

		public boolean isGameover() {
			return _isGameover;
		}
		public boolean isGoal() {
			return _isGoal;
		}
	}

	//ここからクラス書いていく

	class Point{


		int x1,y1;
		Point(int ix,int iy) {
			x1 = ix;
			y1 = iy;
		}
	}



	//画像・音楽などのファイルを読み込み・管理する
	//画像ファイルを読み込む機能
	class Resources {

		/**
		 * Loads an image the first time its name is asked for, then reuses the cached one. It
		 * draws the image centred on the origin: a 16x16 image covers -8 to 8 on both axes.
		 */
		public void draw(String name){
			if (!_images.containsKey(name))  {
				//_imagesの中に「的要素のキーがnameのものがなかったらする
				_images.put(name, loadImage(name));
			}
			PImage i = _images.get(name);
			int offsetX = -i.width/2;
			int offsetY = -i.height/2;

			//_imagesの中にある必要素のキーがnameであるものが探す
			image(_images.get(name), offsetX, offsetY);
		}

		/**
		 * Draws with the top-left corner at (x, y) rather than centred.
		 */
		public void draw(String name, int x, int y) {
			if (!_images.containsKey(name))  {
				//_imagesの中に「的要素のキーがnameのものがなかったらする
				_images.put(name, loadImage(name));

			}


			//_imagesの中にある必要素のキーがnameであるものが探す
			image(_images.get(name), x, y);
		}

		/**
		 * Also loads and caches the image, so sizes can be read before the image is first drawn.
		 */
		public int width(String name){
			if (!_images.containsKey(name))  {
				//_imagesの中のキーがnameのものがなかったらする
				_images.put(name, loadImage(name));
			}
			return _images.get(name).width;
		}
		public int height(String name){
			if(!_images.containsKey(name))  {
				//_imagesの中の要素のキーがnameのものがなかったらする
				_images.put(name, loadImage(name));
			}
			return _images.get(name).height;
		}



		private HashMap<String,PImage> _images = new HashMap<String, PImage>();


		/**
		 * Players are cached by file name with a 2048-sample buffer. Any exception, including a
		 * null minim, is silently ignored.
		 */
		public void loop(String audiofile) {
			try{
				if (!_sounds.containsKey(audiofile))	{
					_sounds.put(audiofile, minim.loadFile(audiofile, 2048));//load a file
				}
				_sounds.get(audiofile).loop();
			}catch(Exception e){
			}
		}

		public void play(String audiofile) {
			try {
				if (!_sounds.containsKey(audiofile)) {
					_sounds.put(audiofile, minim.loadFile(audiofile, 2048));
				}
				_sounds.get(audiofile).play();
			} catch (Exception e) {
			}
		}



		 Minim minim;

		/**
		 * Closes the player and removes it from the cache, so the next loop or play call loads the
		 * file again from the start. A name not yet cached is loaded only to be closed.
		 */
		public void close(String audiofile) {
			try {
				if (!_sounds.containsKey(audiofile)) {
					_sounds.put(audiofile, minim.loadFile(audiofile, 2048));
				}
				_sounds.get(audiofile).close();
				//曲のハッシュリストから消します
				_sounds.remove(audiofile);

			} catch (Exception e) {
			}
		}


		/**
		 * Uses a separate AudioSample cache. Each trigger starts a new playback of the short
		 * sound.
		 */
		public void trigger(String audiofile) {
			try	{
				if (!_samples.containsKey(audiofile)) {
					_samples.put(audiofile, minim.loadSample(audiofile, 2048));
				}
				_samples.get(audiofile).trigger();
			} catch (Exception e) {
			}
		}

		private HashMap<String, AudioSample> _samples = new HashMap<String, AudioSample>();
		private HashMap<String, AudioPlayer> _sounds = new HashMap<String, AudioPlayer>();


		//音楽を閉じる
		public void close() {
			try	{
				for( Map.Entry<String, AudioPlayer> song : _sounds.entrySet()) {
					song.getValue().close();
				}
				minim.stop();
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Not an Entity, so it cannot join Game's list. It falls with gravity 0.3 per frame until the
	 * tile under it is a Block.
	 */
	class Boss{
		Animation _boss;
		float speed;
		float _x,_y;
		boolean _enableToJumped = false;

		private Stage _stage;

		Boss(float xpos, float ypos, float sp){
			_x = xpos;
			_y = ypos;
			speed = sp;

			_boss = new Animation("boss_stand0", 2);


		}
		public void setStage(Stage s) {
			this._stage = s;
		}
		public void draw() {
			_boss.draw(0);

		}


		float _fy=0.1f;
		float _vy=0.0f;
		public void update() {
			// Probes column (x+8)/16 and row (y+16)/16; at y = 100 that is row 116/16 = 7.
			TileType down = _stage.fieldTileType(parseInt((_x+8)/16), parseInt((_y+8 + 8)/16));
			if (down != TileType.Block) {
				_enableToJumped = false;
				_vy += 0.3f;
			}
			else {
				_enableToJumped = true;
				_vy = 0.0f;
			}
			_y += _vy;
		}

	}

	enum EntityTypes {
		/**
		 * Passed to callCollidingEvent so a receiver can react to what it touched.
		 */
		Hero, Enemy, Shock
	}

	enum EnemyType {
		Bird, Dog,Boss,
	}

	/**
	 * The kind sets the frames, speed and life. Each frame it moves speed times direction along x,
	 * starting leftward because direction is -1. Only Dogs apply their vertical velocity; Birds
	 * keep their y.
	 */
	class Enemy implements Entity {
		Animation _animation;
		float speed;
		float _x,_y;
		float _life;
		boolean _shouldDie;
		boolean _enableToJumped = false;

		int direction = -1;
		EnemyType _enemytype;

		private Stage _stage;

		Enemy(float xpos, float ypos,EnemyType t){
			_x = xpos;
			_y = ypos;
			_enemytype = t;
			_shouldDie = false;

			if(_enemytype == EnemyType.Bird) {
				_animation = new Animation("Bird", 2);
				speed = 1.0f;
				_life = 10.0f;
			}
			if(_enemytype == EnemyType.Dog) {
				_animation = new Animation("Dog", 2);
				speed = 0.5f;
				_life = 20.0f;
			}

			if (_enemytype == EnemyType.Boss) {
				_animation = new Animation("boss_stand0", 2);
				speed = 1.0f;
				_life = 100.0f;
			}

		}

		@Override
		public void setStage(Stage s) {
			this._stage = s;
		}

		@Override
		public void draw() {
			_animation.draw(0);
		}


		float _fy=0.1f;
		float _vy=0.0f;
		@Override
		public void update() {
			// Tests the tile under the centre column. A non-Block tile adds 0.3 to the vertical
			// speed each frame; a Block sets it to zero without snapping to the tile top.
			TileType down = _stage.fieldTileType(parseInt((_x+8)/16), parseInt((_y+8 + 8)/16));
			if (down != TileType.Block) {
				_enableToJumped = false;
				_vy += 0.3f;
			}
			else {
				_enableToJumped = true;
				_vy = 0.0f;
			}



			_x += speed * direction;
			if(_y > 320) {
				direction *= -1;
			}
			if(_enemytype == EnemyType.Dog) {
				_y += _vy;
			}
			// Death is only flagged here; Game removes the enemy in its next kill pass.
			if(_life <= 0.0f){
				_shouldDie = true;
			}

		}

		@Override
		public boolean shouldDie() {
			return _shouldDie;
		}

		@Override
		public int width() {
			return 16;
		}

		@Override
		public int height() {
			return 16;
		}

		@Override
		public float x() {
			return _x;
		}

		@Override
		public float y() {
			return _y;
		}

		@Override
		public EntityTypes type() {
			return EntityTypes.Enemy;
		}

		@Override
		public void callCollidingEvent(EntityTypes type) {
			// Loses 2 life per frame per overlapping Shock, so a Dog with life 20 dies after 10
			// overlapping frames.
			if (type == EntityTypes.Shock) {
				_life -= 2.0f;
			}
		}
	}

	/**
	 * Inert Entity that sits at the origin, reports itself as Hero type and never dies.
	 */
	class SampleEntity implements Entity {
		private Stage _stage;

		@Override
		public void setStage(Stage s) {
			this._stage = s;
		}

		@Override
		public void update() {
		}

		@Override
		public void draw() {
		}

		@Override
		public boolean shouldDie() {
			return false;
		}

		@Override
		public int width() {
			return 16;
		}

		@Override
		public int height() {
			return 16;
		}

		@Override
		public float x() {
			return 0;
		}

		@Override
		public float y() {
			return 0;
		}

		@Override
		public EntityTypes type() {
			return EntityTypes.Hero;
		}

		@Override
		public void callCollidingEvent(EntityTypes type) {

		}

	}

	/**
	 * Key events set movement flags, and update reads them once per frame. Starts at (0,80) with
	 * 50 hit points.
	 */
	class Hero implements Entity {
		//右・左に移動用の変数tureにされている版≒キーを押した
		boolean _leftKey;
		boolean _rightKey;
		boolean _panchKey;
		boolean _shockKey;
		boolean _kickKey;
		boolean _jumpKey;
		boolean lr = true;
		boolean _enableToJumped = false;

		Animation _animationRun;
		Animation _animationPanch;
		Animation _animationKick;

		//アニメーションの途中に数値を入れる
		int _animationCounter;



		Hero() {
			//プレイヤーのアニメーションに使う全画像の名前を_animationに記録ｐ
			_animationRun = new Animation("player_run", 4);
			_animationPanch = new Animation("player_panch", 2);
			_animationKick = new Animation("player_kick", 2);
			//アニメーションの途中に数値をいれる
			_animationCounter = 0;
		}

		private int _hitPoint = 50;


		public int hitPoint() { return _hitPoint; }

		public void setup() {
		}

		private Stage _stage;

		@Override
		public void setStage(Stage s) {
			this._stage = s;
		}


		float _fy=0.1f;
		float _vy=0.0f;
		@Override
		public void update() {

			//プレイヤー関係の地形判定

			TileType down = _stage.fieldTileType(parseInt((_x+8)/16), parseInt((_y+8 + 8)/16));
			if (down != TileType.Block) {
				_enableToJumped = false;
				_vy += 0.2f;
			}
			else {
				_enableToJumped = true;
				_vy = 0.0f;
			}

			//遅くした右に進む
			if (_rightKey) {
				// Probes the column at the right edge, (x+16)/16; at x = 30 that is column 2. A
				// Block there stops the 2-pixel step.
				TileType right = _stage.fieldTileType(parseInt((_x + 16) / 16), parseInt(_y + 8) / 16);
				if (right != TileType.Block) {
					_x += 2f;
				}
			}//遅くした左に進む

			if (_leftKey) {
				{
					// Probes column x/16, so at x = 30 the left check looks at column 1.
					TileType left = _stage.fieldTileType(parseInt(_x / 16), parseInt(_y + 8) / 16);

					if (left != TileType.Block) {
						_x -= 2.0f;
					}
				}
			}

			if (_jumpKey) {
					// Jumps only while grounded. The ground check has already set vy to 0, so the
					// jump leaves vy at -3. Holding UP jumps again on every landing.
					if (_enableToJumped) {
						TileType up = _stage.fieldTileType(parseInt(_x / 16), parseInt(_y - 16) / 16);
						if (up != TileType.Block){
							_vy -= 3.0f;
						} else {
							_vy = 0.0f;
						}
					}
			}
			_y += _vy;

		}

		@Override
		public boolean shouldDie() {
			return false;
		}

		@Override
		public int width() {
			//幅
			return 16;
		}

		@Override
		public int height() {
			return 16;
		}

		private float _x;
		private float _y;

		public float x() {
			return _x;
		}
		public float y() {
			return _y;
		}
		public EntityTypes type() {
			return EntityTypes.Hero;
		}

		@Override
		public void callCollidingEvent(EntityTypes type) {
			// One hit point per frame per overlapping enemy, so 50 frames of contact end the
			// round.
			if(type == EntityTypes.Enemy) {
				_hitPoint--;
			}
		}

		{
			// Instance initializer; it runs before the constructor body and sets the spawn point.
			_x = 0;
			_y = 80;
		}
		public void draw() {
			// The run frame advances every 4 draws while a direction is held and loops over 4
			// images. A counter of 13 gives 13/4 % 4 = 3, that is player_run4.png. Moving left
			// mirrors the image around the hero's origin.
			if (_rightKey|| _leftKey) {
				_animationCounter++;
			}

			if (_leftKey) {
				pushMatrix();
				scale(-1,1);
				_animationRun.draw(_animationCounter / 4 % 4);
				popMatrix();
			}
			else {
				_animationRun.draw(_animationCounter / 4 % 4);
			}
		}

		public void keyPressed(char key, int keyCode) {
			// Arrow keys set held flags. x or z clears the horizontal flags, so an attack stops
			// walking until an arrow key is pressed again.
			if(key==CODED) {
				if (keyCode == RIGHT) {
					_rightKey = true;
				} else if (keyCode == LEFT) {
					_leftKey = true;
				}

				if (keyCode == DOWN) {
					_kickKey = true;
				} else if (keyCode == UP) {
					_jumpKey = true;
				}
			}

			if (key == 'x' || key == 'X') {
				_rightKey = false; _leftKey = false; _panchKey = true;
			}
			else if (key == 'z' || key == 'Z') {
				_rightKey = false; _leftKey = false; _panchKey = false; _shockKey = true;
			}
		}

		public void keyReleased(char key, int keyCode){
			// Only arrow-key releases clear flags.
			if(key==CODED) {
				if (keyCode == RIGHT) {
					_rightKey = false;
				} else if (keyCode == LEFT) {
					_leftKey = false;
				}


				if (keyCode == DOWN) {
					_kickKey = false;
				} else if (keyCode == UP) {
					_jumpKey = false;
				}
			}
		}
	}

	/**
	 * Projectile that moves 10 pixels right each frame and lives through eight drawn frames.
	 */
	class Shock implements Entity {
		private Animation _animation;
		private float _x, _y;
		private float _age;
		private Stage _stage;

		Shock(float x, float y) {
			_x = x;
			_y = y;
			_age = 8;
			_animation = new  Animation("effect_",8);
		}

		@Override
		public void setStage(Stage s) {
			this._stage = s;
		}

		@Override
		public void update() {
			_x += 10.0f;

			// The check runs before the decrement. Starting at 8, the first eight updates leave
			// age 7 down to 0 and the draws show frames 0 to 7. The ninth update finds age 0 and
			// flags death, and the kill pass removes the Shock before it is drawn again.
			if (_age <= 0) {
				_shouldDie = true;
			}
			_age--;
		}

		@Override
		public void draw() {
			pushMatrix();
			scale(-1,1);
			_animation.draw((int)(7-_age));

			popMatrix();
		}

		private boolean _shouldDie = false;
		@Override
		public boolean shouldDie() {
			return _shouldDie;
		}

		@Override
		public int width() {
			return 16;
		}

		@Override
		public int height() {
			return 16;
		}

		@Override
		public float x() {
			return _x;
		}

		@Override
		public float y() {
			return _y;
		}

		@Override
		public EntityTypes type() {
			return EntityTypes.Shock;
		}

		@Override
		public void callCollidingEvent(EntityTypes type) {
		}
	}

	/**
	 * Maps a prefix and a frame index to an image file name and draws through Resources. The index
	 * is not checked against maxImages.
	 */
	class Animation {
		private String _imagePrefix;
		private int _maxImages;
		Animation(String imagePrefix) {
			this(imagePrefix, 1);
		}

		Animation(String imagePrefix, int maxImages) {
			_imagePrefix = imagePrefix;
			//全ての分解写真の最後とかいてmaxImges
			_maxImages = maxImages;
		}

		public int maxImages() {
			return _maxImages;
		}

		public void draw() {draw(0); }

		public void draw(int count) {
			resources.draw(getFileName(_imagePrefix, count));
		}

		public int width() {
			return resources.width(getFileName(_imagePrefix, 0));
		}
		public int height() {
			return resources.height(getFileName(_imagePrefix, 0));
		}

		/**
		 * A single-image animation uses prefix.png. Otherwise the name is the prefix plus count+1,
		 * so Bird frame 0 is Bird1.png.
		 */
		private String getFileName(String imagePrefix,int count) {
			//file名は引き数の「ファイルラベル！の頭」＋枝番（引き数）＋.png
			if (_maxImages == 1) {
				return imagePrefix + ".png";
			}
			else {
				return imagePrefix +nf(count+1) + ".png";
			}
		}
	}

	enum GameStatus {
		Title, Tutorial, Playing, Gameover, Clear, Endroll
	}

	enum TileType {
		Empty, Block
	}

	/**
	 * Every tile holds the floor2 animation, but only Block tiles draw it.
	 */
	class Tile {
		TileType type;
		private Animation _animation;

		Tile(TileType t) {
			type = t;
			_animation = new Animation("floor2");
		}

		public void draw() {
			if (type == TileType.Block) {
				_animation.draw();
			}
		}
	}
	//あたり判定用に欲しいもの
	class Stage {

		/**
		 * Indexed [row][column]; each cell is 16 logical pixels.
		 */
		private Tile[][] _field;

		private int _cw = 20;
		private int _ch = 15;

		Stage(int w,int h){
			_cw = w;
			_ch = h;
			_field = new Tile[_ch][_cw];
			init();
		}



		/**
		 * Writes outside the grid are ignored.
		 */
		public void fieldTileType(int x, int y, TileType t) {
			if(x>=0 && _cw > x && y >= 0 && _ch >y) {
				_field[y][x].type = t;
			}
		}
		/**
		 * Cells outside the grid read as Empty. An entity past the stage edge therefore finds no
		 * ground and falls until the y > 240 check ends the round.
		 */
		public TileType fieldTileType(int x,int y) {
			if(x>=0 && _cw > x && y >= 0 && _ch >y) {
				return _field[y][x].type;
			}
			return TileType.Empty;
		}

		public int width() { return _cw; }
		public int height() { return _ch; }


		float vx = 3, vy = 0;
		boolean mouseReleased = true;


		public void setup(){


		}

		public void draw() {
			for(int y=0;y<_ch;y++){
				for(int x=0;x<_cw;x++){
					pushMatrix();
					// Each tile image is centred on (x*16, y*16).
					translate(x * 16, y * 16);
					_field[y][x].draw();
					popMatrix();
				}
			}

		}

		/**
		 * Fills every cell with an Empty tile. The constructor calls this before any read or
		 * write.
		 */
		public void init(){
			for(int y=0;y<_ch;y++){
				for(int x=0;x<_cw;x++){
					_field[y][x] = new Tile(TileType.Empty);
				}
			}

		}


	}

	class StageLoader {
		/**
		 * One level-image pixel becomes one tile, so the image size becomes the stage size. Pixels
		 * equal to the first constant become Blocks. Pixels equal to either of two other constants
		 * spawn a Dog or a Bird at the pixel position times 16. Any other value leaves the cell
		 * Empty.
		 */
		public Stage loadStage(String path, List<Entity> enemyList) {
			PImage img = loadImage(path);
			Stage stage = new Stage(img.width, img.height);
			for (int y = 0; y < img.height; y++) {
				for (int x = 0; x < img.width; x++) {
					int c = img.get(x, y);

					if (c == 0xFF000000) {
						stage.fieldTileType(x, y, TileType.Block);
					}
					else if(c != 0xFFFFFFFF) {
						if(c == 0xFFFF0000) {
							enemyList.add(new Enemy(x * 16, y * 16, EnemyType.Dog));
						}
						if(c == 0xFF00FF00) {
							enemyList.add(new Enemy(x * 16, y * 16, EnemyType.Bird));
						}
					}
				}
			}
			return stage;
		}
	}

	/**
	 * Damped spring stepped with explicit Euler at 1/30 s per update.
	 */
	class Vibrator {
		float mass = 1;
		float spring = 1;
		float damper = 1;
		float deltaT = 1/30.0f;

		float x = 0;
		float v = 0;

		public void addForce(float f) {
			v += f / mass * deltaT;
		}

		/**
		 * Spring force, then damping, then the position step. From x = 1, v = 0: the spring force
		 * makes v about -0.0333, damping makes it about -0.0322, and x becomes about 0.9989.
		 */
		public void update(){
			addForce(-x * spring);
			addForce(-v * damper);
			x += v * deltaT;
		}
	}

}
