package com.mitabex.cv.graphpartion;

public class Adjacency
{
	GraphNode neibor;
	double onProb;//the prob that this edge will be turned on
	boolean turnedOn=true;//edge to be kept or not
}
