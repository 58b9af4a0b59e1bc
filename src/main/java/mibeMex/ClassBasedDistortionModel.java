package mibeMex;

/**
 * Distortion model conditioned on source and target word classes rather than sentence lengths.
 * Positions are given as origin and head.
 */
public interface ClassBasedDistortionModel {

	/**
	 * Sample a target side distortion position d_i
	 * 
	 * @param origin
	 * @param head
	 * @param sourceClass
	 * @param targetClass
	 * @return
	 */
	public int computeDistortion(int origin, int head, int sourceClass, int targetClass);

	/**
	 * Return the score of generating the distortion position i
	 * 
	 * @param origin
	 * @param head
	 * @param sourceClass
	 * @param targetClass
	 * @param sourceLength
	 * @return
	 */
	public double scoreDistortion(int origin, int head, int sourceClass, int targetClass, int sourceLength);

	/**
	 * Return the sum of probability for distortion relations between a source and target class
	 * 
	 * @param origin
	 * @param head
	 * @param sourceClass
	 * @param targetClass
	 * @return
	 */
	public double availableDistortionMass(int origin, int head, int sourceClass, int targetClass);

}
