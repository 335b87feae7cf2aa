/*
 * One-method callback interface accepted by ScaleImageView.setObserver.
 */
package hk.velrizo.capricornv2b;

public interface TheObserver {
	void callback();
}
