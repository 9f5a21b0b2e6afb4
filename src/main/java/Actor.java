/**
 * Everything that lives in a stage, and the HUD pieces drawn with the same animation sets. Level
 * entries (see loadFrom) spawn as they come into view; kind picks the behaviour and the set.
 * Positions are in 1/256 px, with x at the middle and y at the feet.
 */
public final class Actor
{
	/**
	 * Kind codes. setup also uses kind to index GameCanvas.tileLayers, so each kind draws with the
	 * animation set of the same number.
	 */
	static final int SPY = 0;
	static final int NINJA = 4;
	static final int SPIDER = 5;
	static final int MUMMY = 6;
	static final int POOF = 7;
	static final int GATE = 8;
	static final int ITEM = 9;
	static final int SLED = 14;
	static final int TALKER = 22;
	static final int ZONE = 26;
	static final int EXIT = 27;
	static final int CHECKPOINT = 29;

	// Tile codes of the collision layer; empty cells read -1.
	private static final int SOLID = 1;
	private static final int HAZARD = 2;
	private static final int LEDGE = 3;
	/**
	 * Not a tile code: restore sets the player's lives to this value.
	 */
	private static final int FULL_LIVES = 4;

	/**
	 * The spy the keys drive. onSpawn sets it from the first spy entry that carries flag 1 while
	 * it is still null.
	 */
	static Actor player;
	// The checkpoint the player reached last.
	static Actor lastCheckpoint;
	static Actor dialogActor;
	static byte chosenSpy;
	static int heldItem;
	static int score;
	static boolean redrawAll;
	static int pending;
	static int lastSub;
	// Where restore puts the player: her start, then each checkpoint she reaches.
	private static int checkX;
	private static int checkY;

	/**
	 * -1 marks an empty slot, the value clear leaves behind.
	 */
	int kind = -1;
	byte variant;
	/**
	 * In 1/256 px: 300 px is stored as 76800.
	 */
	int x;
	int y;
	int frame;
	int anim;
	boolean facingLeft;
	// The way the player last walked; the camera holds its x until it matches her facing.
	boolean walkedLeft;
	int drawFlags;
	int depth;
	int radius;
	boolean persistent;
	short index;
	int slot = -1;
	TileLayer layer;
	/**
	 * Left, top, right and bottom in px, relative to x and y; setup fills them.
	 */
	int[] bounds = new int[4];
	/**
	 * Only stats[9] is used here: useItem sets it to 1, and the marked enemy is beaten on its next
	 * update.
	 */
	int[] stats = new int[10];
	int lives;
	int count;
	int lineIndex;
	int phase;
	boolean talking;
	boolean done;
	int motion;
	int trigger;
	/**
	 * The actor carrying the player while her trigger is 19; hurt passes her hits on to it.
	 */
	Actor ride;
	int flags;
	/**
	 * While nonzero the actor is scripted: spies and sleds walk 2 px a frame, and enemies 1 px,
	 * only while anim is 1.
	 */
	int pendingActions;
	/**
	 * Set by tick at the end of each pass through the steps, looping or not; only setAnimation
	 * clears it.
	 */
	boolean animFinished;

	/**
	 * Another entry's slot. A gate opens once isActorFlagged(ref) is true, and a checkpoint takes
	 * its ride from actorBySlot(ref).
	 */
	private int ref;
	/**
	 * In 1/256 px a frame, positive downward; move adds 256 each frame, up to 12 px.
	 */
	private int speedY;
	private boolean onGround;
	/**
	 * Frames left of blinking; for the player it also counts the frames in which new hits are
	 * ignored.
	 */
	private int hurtTimer;
	private int animStep;
	private int animTime;

	/**
	 * A runtime actor or a HUD piece: the set of its kind, at the origin.
	 */
	void init(int kind)
	{
		this.kind = kind;
		x = 0;
		y = 0;
		flags = 0;
		lives = 1;
		setup();
	}

	/**
	 * A level entry: u16 length, kind, variant, flags, lineIndex, count, ref (another entry's
	 * slot), lives, trigger, the spawn box (left, top, right, bottom) and x and y, all in px.
	 * Flags: 1 the player's start, 2 turns to the player when scripted, 4 always loaded, 8 alive,
	 * 16 done.
	 */
	void loadFrom(byte[] data, int offset)
	{
		kind = data[offset + 2];
		variant = data[offset + 3];
		// flags, lineIndex and count are masked to 0..255; kind, ref, lives and trigger keep the
		// byte's sign.
		flags = data[offset + 4] & 255;
		lineIndex = data[offset + 5] & 255;
		count = data[offset + 6] & 255;
		ref = data[offset + 7];
		lives = data[offset + 8];
		trigger = data[offset + 9];
		// Signed big-endian px, so negative positions survive; the shift by 8 turns 300 px into
		// 76800.
		x = (short) GameCanvas.readBigEndian(data, offset + 18, 2) << 8;
		y = (short) GameCanvas.readBigEndian(data, offset + 20, 2) << 8;
		done = (flags & 16) != 0;
		// Runs last because it reads kind (layer and box), flags (persistent) and variant (an
		// item's animation).
		setup();
	}

	/**
	 * Writes back what must outlast the actor: whether it is still alive and done, its lives, and
	 * where an always-loaded actor stands. A beaten, taken or finished entry never spawns again.
	 */
	void saveTo(byte[] data, int offset)
	{
		// Clears bits 8 (alive) and 16 (done) and rebuilds them from the actor; the other bits
		// stay as loaded.
		int state = flags & ~24;
		// A finished dialog, and a checkpoint passed before the last one, are gone for good.
		if(lives > 0 && !(kind == TALKER && talking) && !(kind == CHECKPOINT && done && this != lastCheckpoint))
		{
			state |= 8;
		}

		if(done)
		{
			state |= 16;
		}

		data[offset + 3] = variant;
		data[offset + 4] = (byte) state;
		data[offset + 8] = (byte) lives;
		if(persistent)
		{
			// Writes the same big-endian px that loadFrom reads: 300 px (76800) gives bytes 1 and
			// 44.
			data[offset + 18] = (byte) (x >> 16);
			data[offset + 19] = (byte) (x >> 8);
			data[offset + 20] = (byte) (y >> 16);
			data[offset + 21] = (byte) (y >> 8);
		}
	}

	private void setup()
	{
		// Must be set before setAnimation below, which reads layer.anims.
		layer = GameCanvas.tileLayers[kind];
		persistent = (flags & 4) != 0;
		radius = 64;
		depth = kind == SPY ? 50 : kind == ITEM ? 30 : 40;
		int half = 12;
		int height = 72;
		if(kind == SPY)
		{
			half = 8;
			height = 40;
		}
		else if(isEnemy())
		{
			half = 10;
			height = 36;
		}
		else if(kind == ITEM)
		{
			half = 8;
			height = 16;
		}

		// The box spans x-half to x+half-1 and y-height to y-1. That makes a spy 16 by 40 px, an
		// enemy 20 by 36, an item 16 by 16 and anything else 24 by 72.
		bounds[0] = -half;
		bounds[1] = -height;
		bounds[2] = half - 1;
		bounds[3] = -1;
		// Talkers always show their figure, and items the look of what they give.
		setAnimation(kind == TALKER ? 40 : kind == ITEM ? variant : 0, true);
	}

	void onSpawn()
	{
		if(kind == SPY)
		{
			// Only the first flagged spy becomes the player; any spy spawned after that stays an
			// ordinary actor.
			if((flags & 1) != 0 && player == null)
			{
				player = this;
				GameCanvas.cameraTarget = this;
				variant = chosenSpy;
				depth = 60;
				// A new player starts with no checkpoint and her spawn point as the restore point.
				lastCheckpoint = null;
				checkX = x;
				checkY = y;
			}
			else if(variant == chosenSpy)
			{
				// Another spy never wears the chosen spy's colours.
				variant = (byte) ((chosenSpy + 1) % 3);
			}
		}
		else if(isEnemy())
		{
			// Enemies come at the player.
			facingLeft = player != null && player.x < x;
		}
		else if(kind == GATE && !GameCanvas.isActorFlagged(ref))
		{
			// While the awaited entry is not done, the gate's tiles are solid; update clears them
			// once it is.
			GameCanvas.markTiles(this, SOLID);
		}
	}

	void update()
	{
		// A scripted player acts as any other spy until the cutscene ends.
		if(this == player && pendingActions == 0)
		{
			updatePlayer();
			return;
		}

		switch(kind)
		{
			case SPY:
			case SLED:
				// player must exist here: the check dereferences it.
				if(kind == SLED && player.ride == this && player.trigger == 19)
				{
					// Carries the player: keeps under her.
					x = player.x;
					y = player.y;
					facingLeft = player.facingLeft;
					break;
				}

				// With no script, or any anim other than 1, dx is 0, so the actor only falls or
				// lands.
				move(pendingActions != 0 && anim == 1 ? (facingLeft ? -2 : 2) : 0);
				break;
			case NINJA:
			case SPIDER:
			case MUMMY:
				updateEnemy();
				break;
			case POOF:
				if(animFinished)
				{
					remove(false);
				}
				break;
			case GATE:
				// Opens for good once the entry it waits for is done.
				if(GameCanvas.isActorFlagged(ref))
				{
					// The tiles are emptied before removal; otherwise the wall would outlast the
					// gate. lives 0 makes saveTo drop the alive bit, so the gate stays open.
					GameCanvas.markTiles(this, -1);
					lives = 0;
					remove(true);
				}
				break;
			case ITEM:
				if(touches(player))
				{
					// Variant 0 adds count to the score. Any other variant becomes the held item
					// with count uses and replaces the item held before.
					if(variant == 0)
					{
						addScore(count);
					}
					else
					{
						heldItem = variant;
						player.count = count;
					}

					GameCanvas.hudRefresh = true;
					GameCanvas.hudDirty = true;
					lives = 0;
					remove(true);
				}
				break;
			case TALKER:
				// The talker in view is the one a cutscene opens.
				if(!talking)
				{
					dialogActor = this;
					// Only in state 11, the state Game.play waits for; phase 0 starts the dialog
					// from its beginning.
					if(touches(player) && GameCanvas.state == 11)
					{
						GameCanvas.blinkCounter = 0;
						phase = 0;
						GameCanvas.setState(19);
					}
				}
				break;
			case ZONE:
				// Bits of variant: 1 the camera scrolls by itself, 2 it holds still, 4 it keeps
				// the player centred.
				if(touches(player))
				{
					// All three modes are set on every pass, so a zone with variant 0 turns them
					// all off; each zone acts once.
					GameCanvas.cameraLocked = (variant & 1) != 0;
					GameCanvas.cameraFrozen = (variant & 2) != 0;
					GameCanvas.cameraCentered = (variant & 4) != 0;
					lives = 0;
					remove(true);
				}
				break;
			case EXIT:
				if(touches(player) && GameCanvas.state == 11)
				{
					GameCanvas.setState(14);
				}
				break;
			case CHECKPOINT:
				// The lastCheckpoint test stops the checkpoint from firing again each frame she
				// stands in it.
				if(touches(player) && GameCanvas.state == 11 && lastCheckpoint != this)
				{
					lastCheckpoint = this;
					checkX = x;
					checkY = y;
					// lineIndex names a cutscene, played once; a plain checkpoint is done at once.
					done |= lineIndex == 0;
					// A checkpoint whose saved entry is already done only moves the restore point;
					// its cutscene does not replay.
					if(lineIndex > 0 && !done)
					{
						Actor ride = GameCanvas.actorBySlot(ref);
						// She is handed a ride only when the entry names both a trigger and a ride
						// that is loaded.
						if(trigger != 0 && ride != null)
						{
							player.trigger = trigger;
							player.ride = ride;
						}

						// persistent keeps the checkpoint loaded through the cutscene, and talking
						// marks it as playing.
						persistent = true;
						talking = true;
						GameCanvas.focusActor = this;
						GameCanvas.setState(20);
					}
				}
				break;
			default:
				break;
		}
	}

	private void updatePlayer()
	{
		// Losing a life: still until the banner ends and restore runs.
		if(anim == 11)
		{
			// move(0) still applies gravity, so she falls while the banner runs.
			move(0);
			return;
		}

		blink();

		// The attack (4 on ground, 5 in air), hurt (6) and item (8) animations block new actions
		// until they finish.
		boolean busy = (anim == 4 || anim == 5 || anim == 6 || anim == 8) && !animFinished;
		motion = 0;
		// Only an unfinished hurt knock-back stops walking; she can still steer while attacking.
		if(!busy || anim != 6)
		{
			// Key bit 4 wins over bit 8 when both are held.
			if(GameCanvas.isKeyDown(4))
			{
				motion = -4;
				facingLeft = true;
			}
			else if(GameCanvas.isKeyDown(8))
			{
				motion = 4;
				facingLeft = false;
			}
		}

		if(motion != 0)
		{
			walkedLeft = facingLeft;
		}

		// Jump. move adds 256 before moving, so she rises 10, 9, … 1 px, 55 px over 10 frames.
		if(GameCanvas.isKeyPressed(1) && onGround)
		{
			speedY = -11 << 8;
		}

		if(!busy && GameCanvas.isKeyPressed(1048576))
		{
			setAnimation(onGround ? 4 : 5, true);
			busy = true;
		}
		else if(!busy && GameCanvas.isKeyPressed(2) && heldItem != 0)
		{
			// Returns early, so she does not move in the frame she uses the item.
			useItem();
			return;
		}

		int step = motion;
		// Auto-scroll pushes her along with the camera, except while the banner is shown.
		if(GameCanvas.cameraLocked && !GameCanvas.messageShown)
		{
			step += GameCanvas.cameraStep;
		}

		move(step);
		// A life is lost when the pixel at her feet is a hazard, or when the scrolling camera
		// leaves her behind its left edge.
		if(GameCanvas.tileAtPixel(x, y) == HAZARD || GameCanvas.cameraLocked && (x >> 8) < GameCanvas.cameraX)
		{
			loseLife();
			return;
		}

		if(!busy)
		{
			// In order of priority: riding 19, airborne 3, walking 1, standing 0. restart is
			// false, so a running animation keeps its step.
			setAnimation(trigger == 19 && ride != null ? 19 : !onGround ? 3 : motion != 0 ? 1 : 0, false);
		}
	}

	/**
	 * The held item beats every enemy in view: state 31 shows them marked, then they fall.
	 */
	private void useItem()
	{
		setAnimation(8, true);
		// Each use costs one of count; at 0 the item is gone.
		if(--count <= 0)
		{
			heldItem = 0;
		}

		for(int i = 0; i < GameCanvas.actorTotal; i++)
		{
			Actor a = GameCanvas.actors[i];
			// Only enemies in view are marked; the rest are untouched.
			if(a.isEnemy() && GameCanvas.isOnScreen(a))
			{
				a.stats[9] = 1;
			}
		}

		GameCanvas.hudDirty = true;
		GameCanvas.setState(31);
	}

	private void updateEnemy()
	{
		if(stats[9] == 1)
		{
			beaten();
			return;
		}

		blink();

		// A scripted enemy neither chases nor fights.
		if(pendingActions != 0)
		{
			move(anim == 1 ? (facingLeft ? -1 : 1) : 0);
			return;
		}

		// Walks at the player while she is near, else to and fro, turning at walls and ledges.
		int toPlayer = player.x - x >> 8;
		// In px. With the player 100 px to the left this gives -100 and the enemy turns left; 160
		// px or more, or exactly 0, keeps its facing.
		if(toPlayer != 0 && toPlayer > -160 && toPlayer < 160)
		{
			facingLeft = toPlayer < 0;
		}

		// One px past the leading edge. Checked at y+256, one px below the feet, an empty cell
		// there means the ground ends ahead.
		int ahead = x + ((facingLeft ? bounds[0] - 1 : bounds[2] + 1) << 8);
		if(!move(facingLeft ? -1 : 1) || onGround && GameCanvas.tileAtPixel(ahead, y + 256) == -1)
		{
			facingLeft = !facingLeft;
		}

		setAnimation(1, false);
		// hurtTimer 0 means one swing counts once, then 12 frames pass before the next. The hit
		// pushes the enemy 8 px the way she faces.
		if(player.isAttacking() && hurtTimer == 0 && player.reaches(this))
		{
			hurtTimer = 12;
			x += player.facingLeft ? -8 << 8 : 8 << 8;
			if(--lives <= 0)
			{
				beaten();
			}
		}
		else if(touches(player))
		{
			player.hurt();
		}
	}

	// After a hit the actor blinks until hurtTimer runs out.
	private void blink()
	{
		if(hurtTimer > 0)
		{
			hurtTimer--;
			// Alternates shown and hidden each frame and ends at 0, shown, when the timer runs
			// out.
			drawFlags = hurtTimer & 1;
		}
	}

	private void beaten()
	{
		addScore(10);
		lives = 0;
		done = true;
		// addActor can return null; the enemy is still removed, just without the puff.
		Actor poof = GameCanvas.addActor(POOF, false);
		if(poof != null)
		{
			poof.x = x;
			poof.y = y;
		}

		remove(true);
	}

	private static void addScore(int points)
	{
		// Capped: 995 + 10 gives 999.
		score = Math.min(999, score + points);
		GameCanvas.hudDirty = true;
	}

	private boolean isEnemy()
	{
		return kind == NINJA || kind == SPIDER || kind == MUMMY;
	}

	private boolean isAttacking()
	{
		return (anim == 4 || anim == 5) && !animFinished;
	}

	// The reach of a blow: 30 px ahead of the player, her height.
	private boolean reaches(Actor a)
	{
		// The strip is x to x+30 px facing right, and x-30 to x facing left.
		int front = (x >> 8) + (facingLeft ? -30 : 0);
		int left = (a.x >> 8) + a.bounds[0];
		int top = (a.y >> 8) + a.bounds[1];
		// Vertically, the target's top must be at or above her feet and its bottom at or below her
		// top.
		return left <= front + 30 && left + a.bounds[2] - a.bounds[0] >= front && top <= (y >> 8) && top + a.bounds[3] - a.bounds[1] >= (y >> 8) + bounds[1];
	}

	private boolean touches(Actor a)
	{
		// Inclusive px overlap on both axes; a null actor never touches, so contact checks do
		// nothing while there is no player.
		return a != null && (x >> 8) + bounds[0] <= (a.x >> 8) + a.bounds[2] && (a.x >> 8) + a.bounds[0] <= (x >> 8) + bounds[2] && (y >> 8) + bounds[1] <= (a.y >> 8) + a.bounds[3] && (a.y >> 8) + a.bounds[1] <= (y >> 8) + bounds[3];
	}

	private void hurt()
	{
		if(hurtTimer > 0 || anim == 11)
		{
			return;
		}

		// The 30 frames of immunity start even when the ride takes the hit.
		hurtTimer = 30;
		// A ride takes the blows while it lasts.
		if(trigger == 19 && ride != null)
		{
			// The ride loses a life per hit; at 0 it is removed and she is back on foot.
			if(--ride.lives <= 0)
			{
				ride.remove(true);
				ride = null;
				trigger = 0;
			}

			return;
		}

		GameCanvas.hudDirty = true;
		if(--lives <= 0)
		{
			loseLife();
			return;
		}

		setAnimation(6, true);
		// A hit that does not kill knocks her up 5 px a frame.
		speedY = -5 << 8;
	}

	/**
	 * The letterbox banner runs in play; restore follows it.
	 */
	private void loseLife()
	{
		// messageShown also stops the auto-scroll push in updatePlayer.
		lives = 0;
		GameCanvas.hudDirty = true;
		setAnimation(11, true);
		GameCanvas.messageShown = true;
		GameCanvas.stateTimer = 0;
	}

	void restore()
	{
		lives = FULL_LIVES;
		// Where the camera scrolls by itself, the player comes back in view.
		x = GameCanvas.cameraLocked ? GameCanvas.cameraX + 120 << 8 : checkX;
		y = checkY;
		speedY = 0;
		// She comes back blinking and immune for 30 frames.
		hurtTimer = 30;
		setAnimation(0, true);
		GameCanvas.hudDirty = true;
	}

	/**
	 * Steps dx px sideways unless a wall is there, then falls or lands. Returns false when a wall
	 * stopped the step.
	 */
	private boolean move(int dx)
	{
		boolean moved = true;
		if(dx != 0)
		{
			// The leading side plus dx: a spy at 100 px stepping 4 px right tests 100 + 7 + 4 =
			// 111 px.
			int edge = x + ((dx > 0 ? bounds[2] : bounds[0]) + dx << 8);
			byte[] column = GameCanvas.readTileColumn(edge, y - 256, 1);
			if(column[0] == SOLID || column[1] == SOLID)
			{
				moved = false;
			}
			else
			{
				x += dx << 8;
			}
		}

		// Gravity first: +1 px a frame, capped at 12 px, on every call, even with dx 0.
		speedY = Math.min(speedY + 256, 12 << 8);
		int nextY = y + speedY;
		onGround = false;
		if(speedY < 0)
		{
			if(GameCanvas.tileAt((x >> 8) / 24, ((nextY >> 8) + bounds[1]) / 24) == SOLID)
			{
				speedY = 0;
				// The head reached a solid cell, so y is left as it was and the rise ends.
				return moved;
			}
		}
		else
		{
			// Lands on a solid or ledge tile whose top the feet reach this frame.
			int top = (nextY >> 8) / 24 * 24;
			// Example: feet at 287 px falling 1 px gives nextY 288 and top 288; with ground there,
			// y goes back to 287. So standing lands again each frame. Either foot corner is enough
			// to land.
			if((y >> 8) < top && (standsOn(x + (bounds[0] << 8), nextY) || standsOn(x + (bounds[2] << 8), nextY)))
			{
				y = top - 1 << 8;
				speedY = 0;
				onGround = true;
				return moved;
			}
		}

		y = nextY;
		return moved;
	}

	private static boolean standsOn(int x, int y)
	{
		int tile = GameCanvas.tileAtPixel(x, y);
		return tile == SOLID || tile == LEDGE;
	}

	/**
	 * Advances the animation by one paint.
	 */
	void tick()
	{
		// The layout is loop flag, step count, then a frame and a duration for each step.
		byte[] steps = layer.anims[anim];
		// Keeps animStep within the current animation's steps.
		if(animStep >= steps[1])
		{
			animStep = 0;
		}

		if(++animTime >= steps[3 + animStep * 2])
		{
			animTime = 0;
			if(++animStep >= steps[1])
			{
				animFinished = true;
				// A looping animation starts over; a one-shot holds its last step.
				animStep = steps[0] != 0 ? 0 : steps[1] - 1;
			}
		}

		// Masked so that frames above 127 index correctly.
		frame = steps[2 + animStep * 2] & 255;
	}

	/**
	 * Draws at the position less the camera, then advances the animation.
	 */
	void draw(int cameraX, int cameraY)
	{
		int drawX = (x >> 8) - cameraX;
		int drawY = (y >> 8) - cameraY;
		if(kind == SPY)
		{
			layer.sprite.setPalette(variant);
		}

		layer.draw(frame, drawX, drawY, facingLeft, drawFlags);
		// Variant 1 also draws the same frame of layer 1 over the body.
		if(kind == SPY && variant == 1)
		{
			GameCanvas.tileLayers[1].draw(frame, drawX, drawY, facingLeft, drawFlags);
		}

		// tick runs after drawing, so the frame chosen by setAnimation is shown at least once.
		tick();
	}

	void setAnimation(int anim, boolean restart)
	{
		// Without restart, asking for the running animation keeps it going, which lets update call
		// this every frame.
		if(restart || anim != this.anim)
		{
			this.anim = anim;
			animStep = 0;
			animTime = 0;
			animFinished = false;
			frame = layer.anims[anim][2] & 255;
		}
	}

	void remove(boolean save)
	{
		GameCanvas.removeActor(this, save);
	}

	void clear()
	{
		// Readies the slot for reuse; x, y, variant and anim are left for init or loadFrom to set.
		kind = -1;
		layer = null;
		flags = 0;
		lives = 0;
		count = 0;
		done = false;
		talking = false;
		persistent = false;
		pendingActions = 0;
		trigger = 0;
		ride = null;
		drawFlags = 0;
		hurtTimer = 0;
		speedY = 0;
		motion = 0;
		phase = 0;
		facingLeft = false;
		// Reset so a reused slot does not start out marked by useItem.
		stats[9] = 0;
	}

	/**
	 * Back to plain play after a cutscene.
	 */
	void resetState()
	{
		pendingActions = 0;
		motion = 0;
		speedY = 0;
		talking = false;
		setAnimation(0, true);
	}

	/**
	 * Flag 2 turns a scripted actor to the player; flag 4 keeps it loaded out of view.
	 */
	void applyFlags()
	{
		if((flags & 2) != 0)
		{
			// Needs player to be set.
			facingLeft = player.x < x;
		}

		// Only ever turns persistent on; it never clears it.
		persistent |= (flags & 4) != 0;
	}
}
