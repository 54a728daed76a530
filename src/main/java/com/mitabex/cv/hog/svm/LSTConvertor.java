/*
 * Chooses anchor points for HoG blocks by randomly drawing active bases from a set of templates.
 * It keeps only bases whose block fits inside the bounding box and lies at least minDist
 * (Manhattan) from every base already kept. Each kept base yields a block centered on it with 2x2
 * cells, and getRelatedLST wraps the kept bases into a single template. The kept bases live in
 * basisForBlocks, which all three steps share and nothing clears, so later calls are constrained
 * by earlier picks.
 */
package com.mitabex.cv.hog.svm;

import com.mitabex.cv.LST.ActiveBase;
import com.mitabex.cv.LST.HoG.HoGBlock;
import com.mitabex.cv.LST.HoG.HoGBlocks;
import com.mitabex.cv.LST.LSTemplate;
import com.mitabex.cv.LST.LSTemplates;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.conf.Configuration;

public class LSTConvertor {
	int bboxWidth;
	int bboxHeight;
	int blockWidth;
	int blockHeight;
	int minDist;
	/**
	 * Bases chosen so far, in selection order; qualify checks candidates against it and
	 * getRelatedLST reads it back.
	 */
	ArrayList<ActiveBase> basisForBlocks = new ArrayList<ActiveBase>();
	
	/**
	 * Arguments come height before width, unlike the field order.
	 */
	public LSTConvertor(int bboxHeight, int bboxWidth,
						int blockHeight, int blockWidth,
						int minDist){
		this.bboxHeight = bboxHeight;
		this.bboxWidth = bboxWidth;
		this.blockHeight = blockHeight;
		this.blockWidth = blockWidth;
		this.minDist = minDist;
	}
	
	/**
	 * Example with 32x32 blocks in a 96-wide, 160-high box: center x=20 gives left 4 and right 35,
	 * which fits; center x=10 gives left -6 and is rejected. With odd sizes the extra pixel falls
	 * on the right or bottom side, since the half size rounds down.
	 */
	private boolean qualify(ActiveBase base){
		int centerX = base.xInBBox;
		int centerY = base.yInBBox;
		int halfWidth = blockWidth/2;
		int halfHeight = blockHeight/2;
		
		int blockLeft = centerX - halfWidth;
		int blockTop = centerY - halfHeight;
		int blockBottom = blockTop + blockHeight - 1;
		int blockRight = blockLeft + blockWidth - 1;
		
		if (blockLeft < 0 || blockRight >= bboxWidth ||
			blockTop < 0 || blockBottom >= bboxHeight){
			return false;
		}
		
		for(int i =0; i < basisForBlocks.size(); i++){
			// Reference comparison rejects the same base object when it is drawn again.
			if (basisForBlocks.get(i) == base){
				return false;
			}
			double dist = Math.abs(base.xInBBox-basisForBlocks.get(i).xInBBox)
							+ Math.abs(base.yInBBox-basisForBlocks.get(i).yInBBox);
			// E.g. a base at (20,30) against a kept one at (25,35) has distance 10, which is
			// rejected when minDist is 12.
			if (dist < minDist){
				return false;
			}
		}
		
		return true;
	}
	
	public HoGBlocks genBlocksFromLSTs(LSTemplates lsts, int blockNum){
		HoGBlocks blocks = new HoGBlocks();
		ArrayList<ActiveBase> basis = lsts.getAllBasis();
		int count = 0;
        // Failed draws are retried, so the loop ends only once blockNum bases have qualified; an
        // empty basis list throws on the first get.
        while(count < blockNum){
            int toSelect = (int)(Math.random() * basis.size());
            ActiveBase base = basis.get(toSelect);
            if(qualify(base)){
                basisForBlocks.add(base);
                HoGBlock block = new HoGBlock();
                int centerX = base.xInBBox;
        		int centerY = base.yInBBox;
        		int halfWidth = blockWidth/2;
        		int halfHeight = blockHeight/2;
        		
        		int blockLeft = centerX - halfWidth;
        		int blockTop = centerY - halfHeight;
        		int blockBottom = blockTop + blockHeight - 1;
        		int blockRight = blockLeft + blockWidth - 1;
        		// These bounds are the same ones qualify accepted, so every added block lies
        		// wholly inside the box.
        		block.setPos(blockTop, blockLeft, blockBottom, blockRight);
        		block.genCells(2, 2);
                
        		blocks.addBlock(block);
                count ++;
            }
        }
		
		return blocks;
	}
	
	public LSTemplate getRelatedLST(){
		LSTemplate lst = new LSTemplate();
		for (ActiveBase base: basisForBlocks){
			lst.addBase(base);
		}
		return lst;
	}
	
	public static void main(String args[]) throws IOException{
        LSTemplates lsts = new LSTemplates();
        lsts.loadLSTs("/Users/researcher/lsts_hogged_2000_20.data");
		// 160-high, 96-wide box, 32x32 blocks and bases at least 12 apart; 52 blocks are drawn and
		// saved through a Hadoop Configuration.
		LSTConvertor convertor = new LSTConvertor(160, 96, 32, 32, 12);
		
		HoGBlocks blocks = convertor.genBlocksFromLSTs(lsts, 52);
		Configuration conf = new Configuration();
		blocks.save(conf, "/Users/researcher/blocks_52.data");
	}
}
