import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class RefUncompress
{
	private RefUncompress parent;
	private RefUncompress lchild;
	private RefUncompress rchild;
	private int bit;
	private int data;
	private int count;

	private RefUncompress(RefUncompress parent, RefUncompress lchild, RefUncompress rchild,
			int bit, int data, int count)
	{
		this.initFields(parent, lchild, rchild, bit, data, count);
	}

	private RefUncompress(int data, int count)
	{
		this.initLeaf(data, count);
	}

	private static RefUncompress buildHuffman(int[] counts)
	{
		Vector v = new Vector(counts.length);
		RefUncompress child0;
		RefUncompress child1;

		// Create a RefUncompress node for each non-zero count, placing the new node at
		// the head of the Vector
		for (int i = 0; i < counts.length; i++)
		{
			// Zero counts get no leaf, so bytes absent from the original never get a code.
			if (counts[i] > 0)
				v.insertElementAt(new RefUncompress(i, counts[i]), 0);
		}

		// Build the tree bottom-up.
		while (v.size() > 1)
		{
			child0 = RefUncompress.removeSmallest(v);
			child0.bit = 0;
			child1 = RefUncompress.removeSmallest(v);
			child1.bit = 1;
			// child0 becomes lchild and is reached by a 0 bit; child1 becomes rchild and is
			// reached by a 1 bit.
			RefUncompress parent = new RefUncompress(null, child0, child1,
					0, 0, child0.count + child1.count);
			child1.parent = parent;
			child0.parent = parent;
			// The parent goes back at the head. Together with removeSmallest keeping the earliest
			// of equal counts, this order fixes the tree shape. That shape must match the one the
			// compressor built, or codes decode to the wrong bytes.
			v.insertElementAt(parent, 0);
		}

		// Root of the tree, or null if every count was zero.
		return ((v.size() > 0) ? (RefUncompress) v.elementAt(0)
				: null);
	}

	// Read and decode code used to compress the file
	private static RefUncompress getCode(InputStream in)
	{
		int[] counts = new int[256];
		byte[] bytes = new byte[4];

		try
		{
			for (int i = 0; i < counts.length; i++)
			{
				// A header cut short is an error; stale bytes must not become counts.
				if (in.readNBytes(bytes, 0, 4) < 4)
					throw new IOException();
				// Each count is four bytes, least significant first; bytes 10 02 00 00 give 0x0210
				// = 528. The header holds one such count for each of the 256 byte values.
				counts[i] |= (bytes[0] & 0xff);
				counts[i] |= ((bytes[1] & 0xff) << 8);
				counts[i] |= ((bytes[2] & 0xff) << 16);
				counts[i] |= ((bytes[3] & 0xff) << 24);
			}
		}
		catch (IOException e)
		{
			System.err.println("4: Incompatible compressed file format; uncompression not completed.");
			System.exit(-1);
		}

		return (RefUncompress.buildHuffman(counts));
	}

	public static void main(String args[]) throws IOException
	{
		if (args.length < 2)
			RefUncompress.usage();
		// Opening the output truncates it, so the same name would wipe the input before it is
		// read. Only identical strings are caught.
		if (args[0].equals(args[1]))
		{
			System.err.println("infile and outfile must be different files.");
			RefUncompress.usage();
		}
		InputStream in = RefUncompress.openInput(args[0]);
		System.out.print("Reading Huffman compression code from " + args[0] + " ...");
		System.out.flush();
		RefUncompress root = RefUncompress.getCode(in);
		System.out.println(" done");
		System.out.flush();
		// The output is opened after the header is read, so a header read error exits before any
		// output file is created or truncated.
		OutputStream out = RefUncompress.openOutput(args[1]);
		System.out.print("Decompressing " + args[0] + " to " + args[1] + " ...");
		System.out.flush();
		RefUncompress.translate(in, out, root);
		System.out.println(" done");
		System.out.flush();
		in.close();
		out.close();
		long inLength = new File(args[0]).length();
		long outLength = new File(args[1]).length();
		// A pipe reports no length, so there is no ratio to give.
		if (inLength == 0)
			return;
		// Example: 400 bytes in and 1000 out gives 250.
		long ratio = 100 * outLength / inLength;
		System.out.println(args[1] + " is " + outLength + " bytes, which is "
				+ ratio + "% the size of " + args[0]);
	}

	private static InputStream openInput(String filename)
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(filename);
		}
		catch (FileNotFoundException e)
		{
			System.err.println("Couldn't open " + filename
					+ " for reading! Exiting...");
			System.exit(-1);
		}
		return (fis);
	}

	private static OutputStream openOutput(String filename)
	{
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(filename);
		}
		catch (IOException e)
		{
			System.err.println("Couldn't open " + filename
					+ " for writing! Exiting...");
			System.exit(-1);
		}
		return (fos);
	}

	// Removes and returns the node with the smallest count; on ties the
	// earliest position in the Vector wins.
	private static RefUncompress removeSmallest(Vector v)
	{
		if (v.isEmpty())
			return (null);
		RefUncompress smallest = (RefUncompress) v.elementAt(0);
		int smallestPos = 0;
		for (int i = 1; i < v.size(); i++)
		{
			RefUncompress next = (RefUncompress) v.elementAt(i);
			if (next.count < smallest.count)
			{
				smallest = next;
				smallestPos = i;
			}
		}

		v.removeElementAt(smallestPos);
		return (smallest);
	}

	private static void translate(InputStream in, OutputStream out, RefUncompress root)
	{
		int remaining = 0;
		// The root count is the sum of all counts, which is the number of bytes to write.
		if (root != null)
			remaining = root.count;
		// Bits are consumed least significant first; starting at 8 forces
		// a byte to be read before the first bit is used.
		int bitNo = 8;
		int b = 0;
		while (remaining > 0) {
			RefUncompress cur = root;
			// A leaf root (only one distinct byte value) has no children, so each byte is written
			// without reading any input.
			while (cur.lchild != null) {
				if (bitNo > 7) {
					try{
					b = in.read();
					} catch(IOException e) {
						System.err.println("0: Incompatible compressed file format; uncompression not completed.");
						System.exit(-1);
					}
					if (b < 0) {
						// Input ended before all symbols were decoded.
						System.err.println("1: Incompatible compressed file format; uncompression not completed.");
						System.exit(-1);
					}
					bitNo = 0;
				}
				// Example: byte 0x05 yields bits 1,0,1,0,... in that order, so the path goes
				// right, left, right, left.
				if ((b & (1 << bitNo++)) == 0) {
					cur = cur.lchild;
				}
				else cur = cur.rchild;
			}
			try{
			out.write(cur.data);} catch(IOException e){
				System.err.println(e.getMessage());
				System.exit(-1);
			}
			remaining--;
		}
		try{
			// Any data left after the last symbol means a bad file.
			if (in.read() >= 0)
			{
				System.err.println("3: Incompatible compressed file format; uncompression not completed.");
				System.exit(-1);
			}
		}
		catch (IOException e)
		{
		}
	}

	private static void usage()
	{
		System.err.println("Usage:  java RefUncompress infile outfile");
		System.exit(-1);
	}

	private void initLeaf(int data, int count)
	{
		this.initFields(null, null, null, 0, data, count);
	}

	private void initFields(RefUncompress parent, RefUncompress lchild,
			RefUncompress rchild,
			int bit, int data,
			int count)
	{
		this.parent = parent;
		this.lchild = lchild;
		this.rchild = rchild;
		this.bit = bit;
		this.data = data;
		this.count = count;
	}
}
