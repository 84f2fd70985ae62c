public class MapLayout { static int[] points = {0,0,0,0}; }
