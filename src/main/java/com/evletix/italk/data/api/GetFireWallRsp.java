/*
 * Firewall query reply: BaseRsp's result plus the switch state, which is a primitive and defaults
 * to false.
 */
package com.evletix.italk.data.api;

public class GetFireWallRsp extends BaseRsp {
	private boolean switch_flag;

	public boolean getSwitch_flag() {
		return switch_flag;
	}
}
