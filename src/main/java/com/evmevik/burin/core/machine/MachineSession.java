package com.evmevik.burin.core.machine;

import com.evmevik.burin.core.Units;

import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

public interface MachineSession
{
//	Listener for the session's events.
	Consumer<GrblConnection.Event> onEvent();
	/**
	 * Replaces the single listener; it does not add one.
	 */
	void onEvent(Consumer<GrblConnection.Event> value);

//	What this machine can do, and why a feature is absent where it is.
	MachineCapabilities capabilities();

//	Disconnects from the machine.
	void disconnect();

//	Sends a single line: macros, queries and manual commands.
	void send(String line);

//	Sends a real-time command.
	void realtime(Grbl.Realtime command);

//	Jogs by the given distances at the feed rate.
	void jog(double deltaX, double deltaY, double deltaZ, double feedRate);

//	Jogs in X and Y only.
	default void jog(double deltaX, double deltaY, double feedRate) { jog(deltaX, deltaY, 0.0, feedRate); }

//	Starts or continues a held jog in one direction.
	void jogPress(JogStream.Direction direction, double feedRate, double step, JogStream.Limits limits);

//	Ends a held jog in one direction, with the reason it ended.
	void jogRelease(JogStream.Direction direction, JogStream.StopReason cap);

//	Starts streaming a job under the given title.
	void start(List<String> commands, String title);

//	Starts a job whose laser block begins at laserStart; by default it streams as one job.
	default void start(List<String> commands, String title, Integer laserStart) { start(commands, title); }

//	Turns the arc position check on or off; ignored by default.
	default void arcPositionCheck(boolean on) { }

//	Sets the hold-lift behaviour; ignored by default.
	default void holdLift(HoldLift lift) { }

//	The units the position read-outs report in; ignored by default.
	default void positionUnits(Units units) { }

//	Pauses the streaming job.
	void pause();

//	Resumes a paused job.
	void resume();

//	Stops streaming the job.
	void stop();

//	Sets the work position on the given axes; sends nothing when there is no line to send.
	default void setWorkPosition(Double x, Double y, Double z)
	{
		// Sends nothing when no axis is given, since the line is null.
		String line = Grbl.workPositionLine(x, y, z);
		if (line != null) send(line);
	}

//	Runs the homing cycle ($H).
	default void home() { send("$H"); }

//	Clears the alarm lock ($X).
	default void unlock() { send("$X"); }

//	Names the job for messages; ignored by default.
	default void noun(String job) { }

//	Wakes the machine; ignored by default.
	default void wake(double above) { }

//	Allows long waits with no reply without treating the link as dead; ignored by default.
	default void allowLongSilence(boolean allow) { }

//	Adds a console listener; the default only hands back a token.
	default ConsoleListenerToken addConsoleListener(java.util.function.Consumer<ConsoleEntry> l) { return new ConsoleListenerToken(UUID.randomUUID()); }

//	Removes a console listener.
	default void removeConsoleListener(ConsoleListenerToken t) { }

}
