/* Stand-in for the cloud VoIP SDK's InstanceMsg (an instant message): a local fake device, no network. */
package com.hisun.phone.core.voice.model.im;

public class InstanceMsg {
}
