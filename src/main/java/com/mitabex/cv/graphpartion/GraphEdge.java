package com.mitabex.cv.graphpartion;

public class GraphEdge
{
	GraphNode src;
	GraphNode sink;
	double onProb;//prob of this link being turned on
}
