/*
 * Starts TS in MicroEmulator's headless host with a 240 by 320 screen and file-based record
 * stores, then acts as the user. It presses keys through the display access and counts frames by
 * watching GameCanvas.frameStartMs change. Fields and static methods are reached by reflection
 * through the MIDlet's class loader, so each test calls start through toMenu before any get or
 * set. stop ends the loop and waits until the host no longer shows that MIDlet.
 */
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs TS as the phone does, in MicroEmulator's headless host, presses its keys and reads the
 * game's fields. The host loads the game through its own class loader, so fields are reached by
 * name. Record stores live in a new folder for each test class.
 */
final class Game
{
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final int FIRE = -5;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	private static Object midlet;

	static void start()
	{
		// The folder is chosen once per JVM, so a second start in the same run sees the record
		// stores the first one saved.
		if(System.getProperty("ts.home") == null)
		{
			File home = new File("target/home-" + System.nanoTime());
			System.setProperty("ts.home", home.getAbsolutePath());
			System.setProperty("user.home", home.getAbsolutePath());
		}

		Headless.main(new String[] { "--rms", "file", "--resizableDevice", "240", "320", "--propertiesjad", "TS.jad", "TS" });
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	/** Ends the game's loop, which destroys the MIDlet. */
	static void stop()
	{
		set("GameCanvas", "running", false);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
	}

	static Object get(String className, String field)
	{
		return field(type(className), field, null);
	}

	static Object get(Object target, String field)
	{
		return field(target.getClass(), field, target);
	}

	static int i(String field)
	{
		return ((Number) get("GameCanvas", field)).intValue();
	}

	static int i(Object target, String field)
	{
		return ((Number) get(target, field)).intValue();
	}

	static void set(String className, String field, Object value)
	{
		setField(type(className), field, null, value);
	}

	static void set(Object target, String field, Object value)
	{
		setField(target.getClass(), field, target, value);
	}

	/** Calls a static method of the game, found by its name. */
	static Object call(String className, String method, Object... args)
	{
		try
		{
			for(Method m : type(className).getDeclaredMethods())
			{
				// Matches by name and argument count only; overloads with the same count are not
				// told apart.
				if(m.getName().equals(method) && m.getParameterCount() == args.length)
				{
					m.setAccessible(true);
					return m.invoke(null, args);
				}
			}

			throw new NoSuchMethodException(method);
		}
		catch(Exception e)
		{
			throw new AssertionError(e);
		}
	}

	/** The host's screen, as the last paint left it. */
	static BufferedImage screen()
	{
		return image(display().getDisplayImage());
	}

	/** Hands every painted screen to the listener, on the game's thread. */
	static void onPaint(Consumer<BufferedImage> listener)
	{
		display().addDisplayRepaintListener(image -> listener.accept(image(image)));
	}

	private static DisplayComponent display()
	{
		Object display = DeviceFactory.getDevice().getDeviceDisplay();
		return ((EmulatorContext) field(display.getClass(), "context", display)).getDisplayComponent();
	}

	private static BufferedImage image(Object image)
	{
		return (BufferedImage) ((J2SEMutableImage) image).getImage();
	}

	static Object player()
	{
		return get("Actor", "player");
	}

	/** Key presses, each held for two frames and followed by two more. */
	static void press(int... keys)
	{
		for(int key : keys)
		{
			hold(key, 2);
			frames(2);
		}
	}

	static void hold(int key, int frames)
	{
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
		frames(frames);
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Waits until the game's loop has started that many more frames. */
	static void frames(int count)
	{
		for(int n = 0; n < count; n++)
		{
			// The game's loop stamps frameStartMs at the start of each frame, so a change means
			// one frame has begun.
			long start = (Long) get("GameCanvas", "frameStartMs");
			waitFor(() -> (Long) get("GameCanvas", "frameStartMs") != start, 5000);
		}
	}

	static void waitFor(BooleanSupplier condition, long ms)
	{
		long end = System.currentTimeMillis() + ms;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end)
			{
				fail("timed out; state " + get("GameCanvas", "state"));
			}

			sleep(20);
		}
	}

	/** Waits for the state, then two more frames so that its entry work is done. */
	static void waitState(int state)
	{
		waitFor(() -> i("state") == state, 15000);
		// 150 ms stands in for the two frames of entry work, as the game's loop offers no other
		// signal.
		sleep(150);
	}

	/** From a new start to the main menu, answering the sound question with the given key. */
	static void toMenu(int soundKey)
	{
		start();
		waitFor(() -> i("state") == 29, 15000);
		press(soundKey);
		waitState(5);
	}

	/** From the main menu into play of the given stage with the given spy. */
	static void play(int stage, int spy)
	{
		// Stage 0 is New game; the others are reached through Stage select.
		set("GameCanvas", "maxStage", stage);
		set("GameCanvas", "menuSel", 0);
		// Stage select opens at the menu's second entry, and DOWN moves one stage at a time from
		// 0.
		if(stage > 0)
		{
			while(i("menuSel") != 1)
			{
				press(DOWN);
			}

			press(FIRE);
			waitState(17);
			for(int s = 0; s < stage; s++)
			{
				press(DOWN);
			}
		}

		press(FIRE);
		waitState(3);
		for(int s = 0; s < spy; s++)
		{
			press(RIGHT);
		}

		press(FIRE);
		waitState(11);
		waitFor(() -> player() != null, 3000);
	}

	/** Puts the player on the ground of a map column. */
	static void teleport(int column)
	{
		// y is the feet on the top of map row 12, 12*24-1 = 287 px; x is the column's middle, so
		// column 75 gives 1812 px.
		Object player = player();
		set(player, "y", (12 * 24 - 1) << 8);
		set(player, "x", (column * 24 + 12) << 8);
	}

	/** Teleports, then waits for the camera to bring the column into view. */
	static void teleportInView(int column)
	{
		teleport(column);
		// Waits until the camera's left edge is within 100 px of the column.
		waitFor(() -> i("cameraX") >= column * 24 - 100, 15000);
	}

	static Object actorOfKind(int kind)
	{
		Object[] actors = (Object[]) get("GameCanvas", "actors");
		// Returns the first match in slot order, or null.
		for(int n = 0; n < i("actorTotal"); n++)
		{
			if(i(actors[n], "kind") == kind)
			{
				return actors[n];
			}
		}

		return null;
	}

	static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Class<?> type(String name)
	{
		try
		{
			return Class.forName(name, true, midlet.getClass().getClassLoader());
		}
		catch(ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Object field(Class<?> type, String name, Object target)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static void setField(Class<?> type, String name, Object target, Object value)
	{
		try
		{
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			// Field.set cannot narrow an Integer into a byte field, so byte fields are converted
			// and set by hand.
			if(f.getType() == byte.class)
			{
				f.setByte(target, ((Number) value).byteValue());
			}
			else
			{
				f.set(target, value);
			}
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}
}
