package com.alnoro.xjet.math.func;

import com.alnoro.xjet.util.Pair;
import com.alnoro.xjet.util.XJetLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.logging.log4j.Logger;

/**
 * A 2D grid indexed by float. Used to save data on a grid for 2d interpolation. 
 *
 * @param <T> Whatever value
 */
public class Grid2D <T>{
	
	private static final Logger LOG = XJetLogger.getLogger();

	/**
	 * A set of co-ordinates that specifies a cell of four values on 
	 * a grid that contains a value position. 
	 * 
	 * v11  v12  
	 * v21  v22
	 * 
	 */
	public class GridPoint{
		
		public GridPoint(){}
		
		/**
		 *  Relative x position within a unit square.
		 */
		public float xpos;
		
		/**
		 * Relative y -position within the unit square;
		 */
		public float ypos;

		public T v11;
		public T v12;
		public T v21;
		public T v22;
	}

	private T [][] points;

	private TreeSet<Float> rows = new TreeSet <Float>();
	private TreeSet<Float> cols = new TreeSet <Float>();
	
	private int xsize = 0;
	private int ysize = 0;
	
	public Grid2D(){
		// Starts with an empty 0 by 0 table, which parseCSV replaces.
		points = (T[][]) new Object[xsize][ysize];
	}
	
	public Grid2D(Map<Pair<Float>,T> fnc){
		
		// Set up row and col indexes
		for(Map.Entry<Pair<Float>,T> p : fnc.entrySet()){
			
			Pair <Float> cord =  p.getKey();
			cols.add(cord.getFirst());
			rows.add(cord.getSecond());
		}
		// Sizes come from the distinct coordinates, so this pass must finish before the table is
		// built. Cells with no map entry stay null.
		this.xsize = this.cols.size();
		this.ysize = this.rows.size();
		
		// needs to happen after index set up.
		this.points = (T[][]) new Object[xsize][ysize];
		
		// set up points as 2D table.
		for(Map.Entry<Pair<Float>,T> p : fnc.entrySet()){
			
			Pair <Float> cord =  p.getKey();
			T val = p.getValue();
			
			points[colIndex(cord.getFirst())][rowIndex(cord.getSecond())] = val;
		}
		
	}
	
	/**
	 * Parse points out of a CSV with some locations to set on the rows and columns.
	 * The locations are specified in cols and rows
	 * 
	 * @param cols
	 * @param rows
	 * @param csv
	 * @param delim
	 * @return
	 * @throws IOException
	 */
	public static Grid2D <Float> parseCSV(float [] cols, float [] rows, InputStream csv, String delim) throws IOException 
	{
		
		Grid2D grid = new Grid2D();
		grid.xsize = cols.length;
		grid.ysize = rows.length;
		// The table is sized from the given arrays, not from the file.
		grid.points = new Float[grid.xsize][grid.ysize];

		for (float row : rows){
			grid.rows.add(row);
		}
		
		for (float col : cols){
			grid.cols.add(col);
		}
		
		
		try (BufferedReader in = new BufferedReader(new InputStreamReader(csv)))
		{
			
			String line = in.readLine();
			int j = 0;
			while(line != null)
			{
				
				// Line j fills row rows[j] and field c fills column cols[c]. Extra lines or fields
				// beyond the arrays throw ArrayIndexOutOfBoundsException. String.split treats
				// delim as a regular expression.
				String[] columns = line.split(delim);
				
				for (int c = 0; c < columns.length; c++)
				{
					
					float p = parseField(columns[c]);	
					((Float[][])grid.points) [grid.colIndex(cols[c])][grid.rowIndex(rows[j])] = p;
				}
				
				line = in.readLine();
				
				j++;
			}
		}
		return grid;
	}
	
	/**
	 * Removes all non numeric, non '-' and non '.'
	 * 
	 * @param field
	 * @return
	 */
	private static float parseField(String field){
		
		  StringBuilder buf = new StringBuilder();
		  int l = field.length();
		  for (int i = 0; i < l; i++ ){
			  char c = field.charAt(i);
			  // Only digits, '-' and '.' survive, so " -12.5 " parses as -12.5. A field with no
			  // digits throws NumberFormatException.
			  if ((c == '.') || (c == '-') || ((c >= '0') && (c <='9'))){
				  buf.append(c);
			  }
		  }
		  
		  return Float.valueOf(buf.toString());
	}
	
	/**
	 * Convert column cord value to the column index in the points array.
	 * 
	 * @param val
	 * @return
	 */
	private int colIndex(float val){
		// The count of smaller keys is the sorted position, for example cols {1, 4, 9} give index
		// 1 for 4.
		SortedSet< Float > colLookup =   this.cols.headSet(val);
		return colLookup.size(); 
	}
	
	/**
	 * Convert row cord value to the row index in the points array.
	 * 
	 * @param val
	 * @return
	 */
	private int rowIndex(float val){
		SortedSet< Float > rowLookup =   this.rows.headSet(val);
		return rowLookup.size(); 
	}
	
	/**
	 * Look up the grid cell around a position and the relative position within it.
	 * 
	 * @param col
	 * @param row
	 * @return
	 */
	public GridPoint getPoint(float col, float row){
		
		GridPoint gp = new GridPoint();
		
		/**
		 * Set up column indexes
		 */
		int c1,c2;
		float mu1;
		
		// headSet is inclusive here and tailSet includes col as well, so an exact match appears in
		// both.
		SortedSet< Float> colLess = this.cols.headSet(col, true);
		SortedSet< Float> colMore = this.cols.tailSet(col);

		// Outside the grid the edge value is used with a relative position of 0.
		if (colLess.isEmpty()){
			
			c1 = 0;c2 = 0; mu1 = 0;
			
		}else if (colMore.isEmpty()){
			
			c1 = this.xsize - 1; c2 = c1;mu1= 0;
			
		}else if (colLess.last().equals(col)){
			
			c1 = colLess.size() - 1;c2 = c1; 	mu1 = 0;
			
		}else{
			
			// Example: cols {0, 10} and col 2.5 give c1 0, c2 1 and mu1 0.25.
			c1 = colLess.size() - 1; c2 = c1 + 1;
			mu1 =  (col - colLess.last()) / (colMore.first() - colLess.last());
			
		}

		/**
		 * Set up row indexes
		 */
		int r1, r2;
		float mu2;
		
		SortedSet< Float> rowLess = this.rows.headSet(row, true);
		SortedSet< Float> rowMore = this.rows.tailSet(row);

		if (rowLess.isEmpty()){
			
			r1 = 0;r2 = 0; mu2 = 0;
			
		}else if (rowMore.isEmpty()){
			
			r1 = this.ysize - 1; r2 = r1;mu2= 0;
			
		}else if (rowLess.last().equals(row)){
			
			r1 = rowLess.size() - 1;r2 = r1; 	mu2 = 0;
			
		}else{
			
			r1 = rowLess.size() - 1; r2 = r1 + 1;
			mu2 =  (row - rowLess.last()) / (rowMore.first() - rowLess.last());
			
		}		

		gp.xpos = mu1; gp.ypos = mu2;
		gp.v11 = this.points [c1][r1];
		gp.v12 = this.points [c1][r2];
		gp.v21 = this.points [c2][r1];
		gp.v22 = this.points [c2][r2];
		return gp;
		
	}
}
