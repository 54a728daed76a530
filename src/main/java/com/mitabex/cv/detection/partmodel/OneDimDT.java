/*
 * Computes a one-dimensional distance transform. For each index q it finds the minimum over
 * sources p of a*d*d*scale*scale + b*d*scale + f[p] + c, where d is q-p, and records the
 * minimizing p. Callers fill f and then call dt(), which builds the lower envelope of these
 * parabolas in one pass and then reads off dt and delta. getMin returns the same minimum by direct
 * search.
 */
package com.mitabex.cv.detection.partmodel;

public class OneDimDT {
  
  public int points = 0;
  int delta[] = null;
  double f[] = null;
  int v[] = null;
  double z[] = null;
  double dt[] = null;
  double a = 1;
  double b = 1;
  double c = 0;
  double scale = 0.0;

  public OneDimDT(int points,double a,double b,double scale){
    this.points  = points;
    this.a = a;
    this.b = b;
    f=new double[points+1];
    v = new int[points+1];
    z = new double[points+1];
    dt = new double[points+1];
    delta = new int[points];
    z[0] = Double.NEGATIVE_INFINITY;
    z[1] = Double.MAX_VALUE;
    this.scale = scale;
  }
  public OneDimDT(int points,double a,double b,double c,double scale){
    this.points  = points;
    this.a = a;
    this.b = b;
    this.c = c;
    f=new double[points+1];
    v = new int[points+1];
    z = new double[points+1];
    dt = new double[points+1];
    delta = new int[points];
    z[0] = Double.NEGATIVE_INFINITY;
    z[1] = Double.MAX_VALUE;
    this.scale = scale;
  }
  int getDelta(int q){
    return delta[q];
  }
  void dt(){
    int k = 0;
    double s = 0;
    for (int q=1;q<=points-1;q++){
      while(true){
        // s is the point, in scaled units, where the parabola from q crosses the one from v[k].
        // With a=1, b=0, scale=1 and f[0]=f[1]=0, s is 0.5, so index 0 takes source 0 and index 1
        // takes source 1.
        s = ((a*q*q*scale*scale-a*v[k]*v[k]*scale*scale +b*v[k]*scale-b*q*scale )+(f[q]-f[v[k]]))/(2*a*(q-v[k])*scale);
        // If the crossing falls at or before the previous boundary, v[k] is never lowest and is
        // dropped. Because z[0] is negative infinity, this stops at k=0.
        if (s <= z[k]){
          k= k-1;
        }else{
          break;
        }
      }
      k=k+1;
      v[k] = q;
      z[k] = s;
      z[k+1] = Double.MAX_VALUE;
    }

    for (int q=0;q<points;q++){
      // advance to the first boundary at or beyond q, then step back to its parabola
      for (k=0;z[k] < q*scale ;k++){
        
      }
      k= k-1;
      dt[q] = a*(q-v[k])*(q-v[k])*scale*scale+b*(q-v[k])*scale+f[v[k]]+c;
      delta[q] = v[k];
    }
    
  }

  public double getMin(int q){
    double min = 65535;
    int minDelta = 0;
    for (int i=0;i<points;i++){
      // Evaluates every source directly, at O(points) cost per query, as a check on dt[q].
      double val = a*(q-i)*(q-i)*scale*scale+ b*(q-i)*scale + f[i]+c;
      if (val < min){
        min = val;
        minDelta = i;
      }
    }
    return min;
  }

  public static void main(String[] args) {
    OneDimDT dt = new OneDimDT(100,0.1,-0.55,0.2,1.0);
    for (int i =0;i<dt.points;i++){
      dt.f[i]= Math.random()*100;
    }
    dt.f[0] = 1048575;
    dt.dt();
    for (int i=0;i<dt.points;i++){
      System.out.printf("\n%.4f,%.4f,dx:%d",dt.dt[i],dt.getMin(i),dt.delta[i]);
    }
  }

}
