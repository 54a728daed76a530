/*
 * Complex-number arithmetic in which each operation builds a new Complex and leaves both operands
 * unchanged.
 */
package com.mitabex.cv.utility;

/**
 * 复数
 */
public class Complex {
	double re;
	double im;

	public Complex(double re, double im){
		this.re = re;
		this.im = im;
	}

	public Complex add(Complex c){
		return new Complex(re + c.re, im + c.im);
	}

	public Complex sub(Complex c){
		return new Complex(re - c.re, im - c.im);
	}

	public Complex multi(Complex c){
		// (a+bi)(c+di) = (ac-bd)+(ad+bc)i, so (1+2i)(3+4i) gives -5+10i.
		return new Complex(re * c.re - im * c.im, re * c.im + im * c.re);
	}

	public Complex div(double d){
		return new Complex(re / d, im / d);
	}

	@Override
	public String toString(){
		// The %+ flag always prints the imaginary sign, so 1 and -2 give 1.0000-2.0000i.
		return String.format("%.4f%+.4fi", re, im);
	}
}
