package mibeMex;

/**
 * 
 * @name DistortionModel
 * 
 *       Interface for implementing distortion models.
 * 
 */
public interface DistortionModel {

	/**
	 * Sets the distortion limit that implementations work with. The interface itself puts no range
	 * on the value.
	 */
	public void setMaxDistortion(int maxDistortion);

	/**
	 * Sample a target side distortion position d_i
	 * 
	 * @param sourcePos
	 * @param targetPos
	 * @param sourceLength
	 * @param targetLength
	 * @return
	 */
	public int computeDistortion(int sourcePos, int targetPos, int sourceLength, int targetLength);

	/**
	 * Return the score of generating the distortion position d_i
	 * 
	 * @param sourcePos
	 * @param targetPos
	 * @param sourceLength
	 * @param targetLength
	 * @return
	 */
	public double scoreDistortion(int sourcePos, int targetPos, int sourceLength, int targetLength);

}
