package com.mitabex.cv.LST.HoG;

///
/// This cell class is used to represent a cell has no specified size, it can be used in Cell image patch,
/// also can be used in Block image patch.
///
public class HoGCell {
    int top;
    int bottom;
    int left;
    int right;
}
