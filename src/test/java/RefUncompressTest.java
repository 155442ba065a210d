import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs RefUncompress in a child process, as a user does, since it ends with System.exit on errors.
public class RefUncompressTest
{
	@TempDir
	Path dir;

	// Written to the program's standard input, a pipe.
	private byte[] input = new byte[0];
	private int exit;
	private String stdout;
	private String stderr;

	// Writes a compressed file: 256 four-byte little-endian counts, then the body bytes.
	private Path compressed(int[] counts, int... body) throws IOException
	{
		byte[] bytes = new byte[1024 + body.length];
		for (int i = 0; i < 256; i++)
			for (int k = 0; k < 4; k++)
				bytes[4 * i + k] = (byte) (counts[i] >> (8 * k));
		for (int i = 0; i < body.length; i++)
			bytes[1024 + i] = (byte) body[i];
		return (Files.write(this.dir.resolve("in.huf"), bytes));
	}

	// Counts a=1, b=1, c=1 give the codes a=0, c=10, b=11.
	private static int[] abcCounts()
	{
		int[] counts = new int[256];
		counts['a'] = 1;
		counts['b'] = 1;
		counts['c'] = 1;
		return (counts);
	}

	private void run(String... args) throws Exception
	{
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = "RefUncompress";
		System.arraycopy(args, 0, command, 4, args.length);
		File out = this.dir.resolve("stdout.txt").toFile();
		File err = this.dir.resolve("stderr.txt").toFile();
		Process process = new ProcessBuilder(command).redirectOutput(out).redirectError(err).start();
		process.getOutputStream().write(this.input);
		process.getOutputStream().close();
		this.exit = process.waitFor();
		this.stdout = Files.readString(out.toPath());
		this.stderr = Files.readString(err.toPath());
	}

	private void assertFails(String message)
	{
		assertNotEquals(0, this.exit);
		assertTrue(this.stderr.startsWith(message), this.stderr);
	}

	@Test
	public void decompressesToOriginalBytes() throws Exception
	{
		// Equal counts for a, b, c, d give the codes b=00, a=01, d=10, c=11, so "abcd" is 0x72.
		int[] counts = RefUncompressTest.abcCounts();
		counts['d'] = 1;
		Path in = this.compressed(counts, 0x72);
		Path out = this.dir.resolve("out");
		this.run(in.toString(), out.toString());
		assertEquals(0, this.exit, this.stderr);
		assertArrayEquals("abcd".getBytes(), Files.readAllBytes(out));
		String[] lines = this.stdout.split("\n");
		assertEquals(out + " is 4 bytes, which is 0% the size of " + in, lines[lines.length - 1]);

		// A pipe has no length to give a ratio by.
		this.input = Files.readAllBytes(in);
		this.run("/dev/stdin", out.toString());
		assertEquals(0, this.exit, this.stderr);
		assertArrayEquals("abcd".getBytes(), Files.readAllBytes(out));

		// /dev/full fails every write, as a full disk does.
		this.run(in.toString(), "/dev/full");
		this.assertFails("No space left on device");
	}

	@Test
	public void decodesLeafRootAndRejectsBadBodies() throws Exception
	{
		int[] counts = new int[256];
		// A count of 258 spans two header bytes, 02 01 00 00.
		counts['x'] = 258;
		Path out = this.dir.resolve("out");
		this.run(this.compressed(counts).toString(), out.toString());
		assertEquals(0, this.exit, this.stderr);
		assertArrayEquals("x".repeat(258).getBytes(), Files.readAllBytes(out));

		this.run(this.compressed(RefUncompressTest.abcCounts()).toString(), out.toString());
		this.assertFails("1: Incompatible compressed file format");

		this.run(this.compressed(RefUncompressTest.abcCounts(), 0x0E, 0x00).toString(), out.toString());
		this.assertFails("3: Incompatible compressed file format");

		Path empty = Files.write(this.dir.resolve("empty.huf"), new byte[0]);
		this.run(empty.toString(), out.toString());
		this.assertFails("4: Incompatible compressed file format");
	}

	@Test
	public void rejectsBadArguments() throws Exception
	{
		this.run("only");
		this.assertFails("Usage:  java RefUncompress infile outfile");

		this.run("same", "same");
		this.assertFails("infile and outfile must be different files.");

		Path missing = this.dir.resolve("missing");
		this.run(missing.toString(), this.dir.resolve("out").toString());
		this.assertFails("Couldn't open " + missing + " for reading!");
	}
}
