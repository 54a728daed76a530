package com.mitabex.cv.LST;

/**
 * This class represents one active basis in LST model
 *
 */
public class ActiveBase implements Comparable<ActiveBase>{
	public int xInLST;
	public int yInLST;
	public int ori;
	public double energy; //the correction sum value. \sigma_c(i_m, j_m, a_m)I_m^{obs} I_m^v(r, c, o)
	public double Mm; //M^v(i_m, j_m, a_m)
	public double Mm1; //M^v(i_m, j_m, a_m) + 1
	public double gain; //the final value
	public int xInBBox; //x index in the bounding box
	public int yInBBox; //y index in the bounding box
	
	//order by gain in increasing order
	@Override
	public int compareTo(ActiveBase o) {
		if(this.gain > o.gain){
			return 1;
		}else if(this.gain == o.gain){
			return 0;
		}else{
			return -1;
		}

	}
 
}
