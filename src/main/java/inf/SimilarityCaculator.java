package inf;

/**
 * @Description 此处定义基面图相似度计算标准
 */
public interface SimilarityCaculator {
	/**
	 * 自定义相似度计算的接口
	 *
	 * @return 返回相似度
	 */
	double caculate(double[][] source) throws Exception;
}
