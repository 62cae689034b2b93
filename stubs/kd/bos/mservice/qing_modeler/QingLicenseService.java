/*
 * Stand-in for the licence server, which can't be had here: it always refuses.
 */
package kd.bos.mservice.qing_modeler;

public class QingLicenseService {

	public Boolean checkLicense(String appId) {
		return Boolean.FALSE;
	}
}
