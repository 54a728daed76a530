package com.mitabex.cv.opt;

/*
 * min f(x)
 * s.t. g_i(x) <= 0 , h_i(x)=0
 * f,g are convex,h are linear
 */

public class ConvexProblem {

}
