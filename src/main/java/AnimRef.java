// 动画引用
public final class AnimRef {

	/**
	 * Label paired with the Animation held in the next field.
	 */
	String name;

	Animation animation;
}
