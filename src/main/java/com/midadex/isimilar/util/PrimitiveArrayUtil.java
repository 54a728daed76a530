/*
 * Dispatches work on primitive arrays of seven element types to one helper per type, chosen by the
 * array's exact runtime class. The static block builds the helper map once at class load by
 * turning each component type name into a nested class name and instantiating it reflectively, so
 * each helper class must keep that derived name and a no-argument constructor. Serialization
 * writes a '[' marker, a type letter and a length-prefixed body, and reading consumes them in the
 * same order; the other entry points compare, hash, convert to doubles or a VectorBuffer, and
 * measure Euclidean distance.
 */
package com.midadex.isimilar.util;

import com.midadex.isimilar.similarity.Vector;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class PrimitiveArrayUtil {
	/**
	 * Each class listed here gets a helper; boolean[] and any other array class left out make
	 * getHelper throw.
	 */
	private static final Class<?>[] PRIMITIVE_CLASSES={
			byte[].class,
			short[].class,
			int[].class,
			long[].class,
			double[].class,
			float[].class,
			char[].class
	};
	
	/**
	 * Filled once in the static block and only read after that.
	 */
	private static final Map<Class<?>,ArrayHelper> HELPER_MAP=new HashMap<Class<?>, ArrayHelper>();
	/**
	 * Caps the first buffer a reader allocates, so a large declared length does not reserve the
	 * whole array before its data has arrived; readers then grow toward the length.
	 */
	private static final int INITIAL_CAPACITY=1024;
	/**
	 * Each body starts with a 4-byte int length; a negative one is rejected as an IOException
	 * before any allocation.
	 */
	private static int readLength(DataInput in) throws IOException{
		int len=in.readInt();
		if(len<0){
			throw new IOException("Bad array length "+len);
		}
		return len;
	}
	/**
	 * Doubles the capacity but never past the declared length, and the 2L product keeps doubling
	 * from overflowing int; for len=3000, 1024 grows to 2048 and then to 3000.
	 */
	private static int grow(int current,int len){
		return (int)Math.min(len, 2L*current);
	}
	/**
	 * int[].class has component name "int", which becomes PrimitiveArrayUtil$IntArrayHelper; any
	 * failure is printed and rethrown as IllegalArgumentException, and inside the static block
	 * that stops the class from initializing.
	 */
	private static ArrayHelper newHelper(Class<?> arrayClass){
		String className=arrayClass.getComponentType().getName();
		className=PrimitiveArrayUtil.class.getName()+'$'+Character.toUpperCase(className.charAt(0))+className.substring(1)+"ArrayHelper";
		try{
			return (ArrayHelper)Class.forName(className).newInstance();
		}catch(Exception e){
			e.printStackTrace();
			throw new IllegalArgumentException(arrayClass+" is not a primitive array class");
		}
	}
	static{
		for(Class<?> c:PRIMITIVE_CLASSES){
			HELPER_MAP.put(c, newHelper(c));
		}
	}
	/**
	 * Maps the type letter written by writeArray back to an array class; these letters must match
	 * each helper's arrayClassChar for data to read back.
	 */
	private static Class<?> lookupClass(byte c){
		switch(c){
		case 'B':
			return byte[].class;
		case 'S':
			return short[].class;
		case 'I':
			return int[].class;
		case 'J':
			return long[].class;
		case 'D':
			return double[].class;
		case 'F':
			return float[].class;
		case 'C':
			return char[].class;
		default:
			throw new IllegalArgumentException("Bad input for char "+c);
		}
	}
	
	/**
	 * A null array fails on getClass and an unsupported class throws in getHelper, both before any
	 * byte reaches out.
	 */
	public static void writeArray(Object array,DataOutput out) throws IOException{
		ArrayHelper helper=getHelper(array.getClass());
		out.writeByte('[');
		out.writeByte(helper.arrayClassChar());
		helper.writeArray(array, out);
	}
	/**
	 * Expects exactly the layout writeArray produces; a wrong first byte gives
	 * IllegalStateException and an unknown type letter gives IllegalArgumentException, each after
	 * its byte has been consumed.
	 */
	public static Object readArray(DataInput in) throws IOException{
		if(in.readByte()!='['){
			throw new IllegalStateException("Not a array");
		}
		Class<?> arrayClass=lookupClass(in.readByte());
		return getHelper(arrayClass).readArray(in);
	}
	public static int hashCode(Object array){
		return getHelper(array.getClass()).arrayHashCode(array);
	}
	/**
	 * Both arrays must share one runtime class, so an int[] against a long[] throws here; the
	 * helper then checks the lengths.
	 */
	public static double euclidDistance(Object array1,Object array2){
		Class<?> c=array1.getClass();
		if(c!=array2.getClass()){
			throw new IllegalArgumentException("Array Type mismatch");
		}
		return getHelper(c).euclidDistance(array1, array2);
	}
	public static double[] toDoubleArray(Object array){
		return getHelper(array.getClass()).toDoubleArray(array);
	}
	/**
	 * The caller supplies the buffer; the helper sets its dimension, fills it and returns that
	 * same buffer, so one buffer can serve many calls.
	 */
	public static Vector.VectorBuffer toVector(Object array,Vector.VectorBuffer cache){
		return getHelper(array.getClass()).toVector(array, cache);
	}
	/**
	 * The first array's class picks the helper and the second is cast to that type, so a different
	 * primitive array class raises ClassCastException instead of returning false.
	 */
	public static boolean arrayEquals(Object array1,Object array2){
		return getHelper(array1.getClass()).arrayEquals(array1, array2);
	}
	
	/**
	 * Lookup uses the exact class, so only the seven listed one-dimensional primitive array
	 * classes match.
	 */
	private static ArrayHelper getHelper(Class<?> arrayClass){
		ArrayHelper helper=HELPER_MAP.get(arrayClass);
		if(helper==null){
			throw new IllegalArgumentException("Only PRIMITIVE types are supported, not for "+arrayClass.getName());
		}else{
			return helper;
		}
	}

//------------------------------ IMPL
	private static abstract class ArrayHelper{
		/**
		 * Each helper handles one element type, and its readArray must consume exactly what its
		 * writeArray produced.
		 */
		abstract char arrayClassChar();
		abstract void writeArray(Object array,DataOutput out) throws IOException;
		abstract Object readArray(DataInput in) throws IOException;
		abstract boolean arrayEquals(Object array1,Object array2);
		abstract int arrayHashCode(Object array);
		abstract double[] toDoubleArray(Object array);
		abstract double euclidDistance(Object array1,Object array2);
		abstract Vector.VectorBuffer toVector(Object array,Vector.VectorBuffer buffer);
	}
	//--------------------BYTE
		static class ByteArrayHelper extends ArrayHelper{
		
		@Override char arrayClassChar(){
			return 'B';
		}
		
		@Override public boolean arrayEquals(Object array1,Object array2){
			return Arrays.equals((byte[])array1, (byte[])array2);
		}
		
		@Override public int arrayHashCode(Object array){
			return Arrays.hashCode((byte[])array);
		}
		/**
		 * Reads in chunks with readFully rather than element by element: each pass fills the
		 * buffer from off to its end, then grows it. With len=1500 the first pass reads 1024
		 * bytes, the buffer grows to 1500, and the second pass reads the other 476; len=0 returns
		 * an empty array.
		 */
		@Override public Object readArray(DataInput in)throws IOException{
			int len=readLength(in);
			byte[] bytes=new byte[Math.min(len, INITIAL_CAPACITY)];
			int off=0;
			while(off<len){
				if(off==bytes.length){
					bytes=Arrays.copyOf(bytes, grow(bytes.length, len));
				}
				in.readFully(bytes, off, bytes.length-off);
				off=bytes.length;
			}
			return bytes;
		}
		/**
		 * Body is the int length followed by the raw bytes, the layout readArray expects.
		 */
		@Override public void writeArray(Object array, DataOutput out) throws IOException{
			byte[] bytes=(byte[])array;
			out.writeInt(bytes.length);
			out.write(bytes);
		}
		/**
		 * Bytes widen with their sign, so (byte)0xFF becomes -1.0.
		 */
		@Override public double[] toDoubleArray(Object array){
			byte[] bytes=(byte[])array;
			double[] data=new double[bytes.length];
			for(int i=0;i<bytes.length;i++){
				data[i]=bytes[i];
			}
			return data;
		}
		@Override public Vector.VectorBuffer toVector(Object array, Vector.VectorBuffer buffer){
			byte[] bytes=(byte[])array;
			buffer.setDim(bytes.length);
			for(int i=0;i<bytes.length;i++){
				buffer.setData(bytes[i], i);
			}
			return buffer;
		}
		/**
		 * Differences use signed values: -128 and 127 differ by 255, adding 65025 to the sum.
		 */
		@Override public double euclidDistance(Object array1, Object array2){
			byte[] a1=(byte[])array1;
			byte[] a2=(byte[])array2;
			if(a1==null||a2==null||a1.length!=a2.length)
				throw new IllegalArgumentException("Array is null or length is equal");
			double res=0;
			for(int i=0;i<a2.length;i++){
				int tmp=a1[i]-a2[i];
				res+=tmp*tmp;
			}
			return Math.sqrt(res);
		}
	}
	//-----------------------SHORT
	static class ShortArrayHelper extends ArrayHelper{
		
		@Override char arrayClassChar(){
			return 'S';
		}
		
		@Override public boolean arrayEquals(Object array1,Object array2){
			return Arrays.equals((short[])array1, (short[])array2);
		}
		
		@Override public int arrayHashCode(Object array){
			return Arrays.hashCode((short[])array);
		}
		/**
		 * Reads one element at a time, growing when the index reaches the capacity; since grow
		 * stops at len, the result is exactly len long.
		 */
		@Override public Object readArray(DataInput in)throws IOException{
			int len=readLength(in);
			short[] s=new short[Math.min(len, INITIAL_CAPACITY)];
			for(int i=0;i<len;i++){
				if(i==s.length){
					s=Arrays.copyOf(s, grow(s.length, len));
				}
				s[i]=in.readShort();
			}
			return s;
		}
		@Override public void writeArray(Object array, DataOutput out) throws IOException{
			short[] shorts=(short[])array;
			out.writeInt(shorts.length);
			for(short s:shorts){
				out.writeShort(s);
			}
		}
		@Override public double[] toDoubleArray(Object array){
			short[] bytes=(short[])array;
			double[] data=new double[bytes.length];
			for(int i=0;i<bytes.length;i++){
				data[i]=bytes[i];
			}
			return data;
		}
		@Override public Vector.VectorBuffer toVector(Object array, Vector.VectorBuffer buffer){
			short[] bytes=(short[])array;
			buffer.setDim(bytes.length);
			for(int i=0;i<bytes.length;i++){
				buffer.setData(bytes[i], i);
			}
			return buffer;
		}
		/**
		 * The difference fits in int, but the cast to double before squaring matters because
		 * 65535*65535 exceeds Integer.MAX_VALUE.
		 */
		@Override public double euclidDistance(Object array1, Object array2){
			short[] a1=(short[])array1;
			short[] a2=(short[])array2;
			if(a1==null||a2==null||a1.length!=a2.length)
				throw new IllegalArgumentException("Array is null or length is equal");
			double res=0;
			for(int i=0;i<a2.length;i++){
				int tmp=a1[i]-a2[i];
				res+=(double)tmp*tmp;
			}
			return Math.sqrt(res);
		}
	}
	//--------------------INT
	static class IntArrayHelper extends ArrayHelper{
		
		@Override char arrayClassChar(){
			return 'I';
		}
		
		@Override public boolean arrayEquals(Object array1,Object array2){
			return Arrays.equals((int[])array1,(int[])array2);
		}
		
		@Override public int arrayHashCode(Object array){
			return Arrays.hashCode((int[])array);
		}
		@Override public Object readArray(DataInput in)throws IOException{
			int len=readLength(in);
			int[] ints=new int[Math.min(len, INITIAL_CAPACITY)];
			for(int i=0;i<len;i++){
				if(i==ints.length){
					ints=Arrays.copyOf(ints, grow(ints.length, len));
				}
				ints[i]=in.readInt();
			}
			return ints;
		}
		@Override public void writeArray(Object array, DataOutput out) throws IOException{
			int[] ints=(int[])array;
			out.writeInt(ints.length);
			for(int i:ints){
				out.writeInt(i);
			}
		}
		@Override public double[] toDoubleArray(Object array){
			int[] bytes=(int[])array;
			double[] data=new double[bytes.length];
			for(int i=0;i<bytes.length;i++){
				data[i]=bytes[i];
			}
			return data;
		}
		@Override public Vector.VectorBuffer toVector(Object array, Vector.VectorBuffer buffer){
			int[] bytes=(int[])array;
			buffer.setDim(bytes.length);
			for(int i=0;i<bytes.length;i++){
				buffer.setData(bytes[i], i);
			}
			return buffer;
		}
		@Override public double euclidDistance(Object array1, Object array2){
			int[] a1=(int[])array1;
			int[] a2=(int[])array2;
			if(a1==null||a2==null||a1.length!=a2.length)
				throw new IllegalArgumentException("Array is null or length is equal");
			double res=0;
			for(int i=0;i<a2.length;i++){
				// Subtracts in long because two ints can differ by more than int holds, as with
				// Integer.MAX_VALUE minus Integer.MIN_VALUE.
				long tmp=(long)a1[i]-a2[i];
				res+=(double)tmp*tmp;
			}
			return Math.sqrt(res);
		}
	}
	//----------------------------LONG
	static class LongArrayHelper extends ArrayHelper{
		
		@Override char arrayClassChar(){
			return 'J';
		}
		
		@Override public boolean arrayEquals(Object array1,Object array2){
			return Arrays.equals((long[])array1, (long[])array2);
		}
		
		@Override public int arrayHashCode(Object array){
			return Arrays.hashCode((long[])array);
		}
		@Override public Object readArray(DataInput in)throws IOException{
			int len=readLength(in);
			long[] l=new long[Math.min(len, INITIAL_CAPACITY)];
			for(int i=0;i<len;i++){
				if(i==l.length){
					l=Arrays.copyOf(l, grow(l.length, len));
				}
				l[i]=in.readLong();
			}
			return l;
		}
		@Override public void writeArray(Object array, DataOutput out) throws IOException{
			long[] longs=(long[])array;
			out.writeInt(longs.length);
			for(long l:longs){
				out.writeLong(l);
			}
		}
		@Override public double[] toDoubleArray(Object array){
			long[] bytes=(long[])array;
			double[] data=new double[bytes.length];
			for(int i=0;i<bytes.length;i++){
				data[i]=bytes[i];
			}
			return data;
		}
		@Override public Vector.VectorBuffer toVector(Object array, Vector.VectorBuffer buffer){
			long[] bytes=(long[])array;
			buffer.setDim(bytes.length);
			for(int i=0;i<bytes.length;i++){
				buffer.setData(bytes[i], i);
			}
			return buffer;
		}
		@Override public double euclidDistance(Object array1, Object array2){
			long[] a1=(long[])array1;
			long[] a2=(long[])array2;
			if(a1==null||a2==null||a1.length!=a2.length)
				throw new IllegalArgumentException("Array is null or length is equal");
			double res=0;
			for(int i=0;i<a2.length;i++){
				// Converts to double before subtracting, since the difference of two longs can
				// overflow long; values beyond 2^53 lose precision.
				double tmp=(double)a1[i]-(double)a2[i];
				res+=tmp*tmp;
			}
			return Math.sqrt(res);
		}
	}
	//-------------------------FLOAT
	
	static class FloatArrayHelper extends ArrayHelper{
		
		@Override char arrayClassChar(){
			return 'F';
		}
		
		@Override public boolean arrayEquals(Object array1,Object array2){
			return Arrays.equals((float[])array1, (float[])array2);
		}
		
		@Override public int arrayHashCode(Object array){
			return Arrays.hashCode((float[])array);
		}
		@Override public Object readArray(DataInput in)throws IOException{
			int len=readLength(in);
			float[] f=new float[Math.min(len, INITIAL_CAPACITY)];
			for(int i=0;i<len;i++){
				if(i==f.length){
					f=Arrays.copyOf(f, grow(f.length, len));
				}
				f[i]=in.readFloat();
			}
			return f;
		}
		@Override public void writeArray(Object array, DataOutput out) throws IOException{
			float[] floats=(float[])array;
			out.writeInt(floats.length);
			for(float f:floats){
				out.writeFloat(f);
			}
		}
		@Override public double[] toDoubleArray(Object array){
			float[] bytes=(float[])array;
			double[] data=new double[bytes.length];
			for(int i=0;i<bytes.length;i++){
				data[i]=bytes[i];
			}
			return data;
		}
		@Override public Vector.VectorBuffer toVector(Object array, Vector.VectorBuffer buffer){
			float[] bytes=(float[])array;
			buffer.setDim(bytes.length);
			for(int i=0;i<bytes.length;i++){
				buffer.setData(bytes[i], i);
			}
			return buffer;
		}
		@Override public double euclidDistance(Object array1, Object array2){
			float[] a1=(float[])array1;
			float[] a2=(float[])array2;
			if(a1==null||a2==null||a1.length!=a2.length)
				throw new IllegalArgumentException("Array is null or length is equal");
			double res=0;
			for(int i=0;i<a2.length;i++){
				// Subtraction happens in float and only the result widens; the squares then add up
				// in double.
				double tmp=a1[i]-a2[i];
				res+=tmp*tmp;
			}
			return Math.sqrt(res);
		}
	}
	//-------------------DOUBLE
	static class DoubleArrayHelper extends ArrayHelper{
		
		@Override char arrayClassChar(){
			return 'D';
		}
		
		@Override public boolean arrayEquals(Object array1,Object array2){
			return Arrays.equals((double[])array1, (double[])array2);
		}
		
		@Override public int arrayHashCode(Object array){
			return Arrays.hashCode((double[])array);
		}
		@Override public Object readArray(DataInput in)throws IOException{
			int len=readLength(in);
			double[] d=new double[Math.min(len, INITIAL_CAPACITY)];
			for(int i=0;i<len;i++){
				if(i==d.length){
					d=Arrays.copyOf(d, grow(d.length, len));
				}
				d[i]=in.readDouble();
			}
			return d;
		}
		@Override public void writeArray(Object array, DataOutput out) throws IOException{
			double[] doubles=(double[])array;
			out.writeInt(doubles.length);
			for(double s:doubles){
				out.writeDouble(s);
			}
		}
		/**
		 * Returns the argument itself, so changes to the result alter the caller's array, whereas
		 * the other helpers allocate a new one.
		 */
		@Override public double[] toDoubleArray(Object array){
			return (double[])array;
		}
		@Override public Vector.VectorBuffer toVector(Object array, Vector.VectorBuffer buffer){
			double[] bytes=(double[])array;
			buffer.setDim(bytes.length);
			// Copies straight into the array from getData, which needs setDim to leave room for at
			// least bytes.length entries.
			System.arraycopy(array, 0, buffer.getData(), 0, bytes.length);
			return buffer;
		}
		@Override public double euclidDistance(Object array1, Object array2){
			double[] a1=(double[])array1;
			double[] a2=(double[])array2;
			if(a1==null||a2==null||a1.length!=a2.length)
				throw new IllegalArgumentException("Array is null or length is equal");
			double res=0;
			for(int i=0;i<a2.length;i++){
				double tmp=a1[i]-a2[i];
				res+=tmp*tmp;
			}
			return Math.sqrt(res);
		}
	}
	//----------------CHAR
	static class CharArrayHelper extends ArrayHelper{
		
		@Override char arrayClassChar(){
			return 'C';
		}
		
		@Override public boolean arrayEquals(Object array1,Object array2){
			return Arrays.equals((char[])array1, (char[])array2);
		}
		
		@Override public int arrayHashCode(Object array){
			return Arrays.hashCode((char[])array);
		}
		@Override public Object readArray(DataInput in)throws IOException{
			int len=readLength(in);
			char[] c=new char[Math.min(len, INITIAL_CAPACITY)];
			for(int i=0;i<len;i++){
				if(i==c.length){
					c=Arrays.copyOf(c, grow(c.length, len));
				}
				c[i]=in.readChar();
			}
			return c;
		}
		@Override public void writeArray(Object array, DataOutput out) throws IOException{
			char[] chars=(char[])array;
			out.writeInt(chars.length);
			for(char c:chars){
				out.writeChar(c);
			}
		}
		/**
		 * Each char becomes its unsigned code value, so 'A' becomes 65.0.
		 */
		@Override public double[] toDoubleArray(Object array){
			char[] bytes=(char[])array;
			double[] data=new double[bytes.length];
			for(int i=0;i<bytes.length;i++){
				data[i]=bytes[i];
			}
			return data;
		}
		@Override public Vector.VectorBuffer toVector(Object array, Vector.VectorBuffer buffer){
			char[] bytes=(char[])array;
			buffer.setDim(bytes.length);
			for(int i=0;i<bytes.length;i++){
				buffer.setData(bytes[i], i);
			}
			return buffer;
		}
		/**
		 * Char arrays support serialization, equality, hashing and conversion, but this method
		 * throws for every input.
		 */
		@Override public double euclidDistance(Object array1, Object array2){
			throw new UnsupportedOperationException("Not euclid distance on char array");
		}
	}
}
