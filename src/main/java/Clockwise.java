/**
 * Sums, over five hard-coded points, each x times a weighted mix of the y values from two before
 * to two after it, taken cyclically, and prints the sum.
 */
public class Clockwise {
	public static void main(String[] args) {
		int n =5;
		int [][] points =new int[n][2];
		
		points[0][1] = 5;
		points[0][0] = 0;
		points[1][1] = 6;
		points[1][0] = 4;
		points[2][1] = 4;
		points[2][0] = 5;
		points[3][1] = 1;
		points[3][0] = 5;
		points[4][1] = 1;
		points[4][0] = 0;
		
		int s = 0;
		for (int i=0; i<n; i++){
			int [] point = points[i];
			// Indices wrap with (i±k+n)%n. For these points the terms are 0, 8, 30, 25 and 0, so
			// 63 is printed.
			int area = point[0] * (-points[(i-2+n)%n][1]+2*points[(i-1+n)%n][1]-2*points[(i+1+n)%n][1] + points[(i+2+n)%n][1]);
			s += area;
		}
		
		System.out.println(s);
	}
}
