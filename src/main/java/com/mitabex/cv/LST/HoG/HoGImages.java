/*
 * Declares an empty public class with no fields or methods.
 */
package com.mitabex.cv.LST.HoG;

public class HoGImages {
}
