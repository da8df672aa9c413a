/* Stand-in for the Daum Ad@m SDK (not rebuilt): why no ad was shown. */
package net.daum.adam.publisher.impl;

public enum AdError {
	NO_AD
}
