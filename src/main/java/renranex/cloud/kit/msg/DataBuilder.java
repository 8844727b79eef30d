/*
 * Derives the MQTT topics and client id prefix for one endpoint from its client type and device
 * details. The VM service side listens on broadcast, device, group and manufacturer topics and
 * sends to a device's CLI topic. The Android side listens on its CLI topic and sends to the
 * device's VMS/ID topic, so the two sides pair up on the same deviceId. Set the ids before asking
 * for topics.
 */
package renranex.cloud.kit.msg;

import java.util.ArrayList;

import renranex.cloud.kit.mqtt.modle.Subscription;

public class DataBuilder {
    public static final int DEFAULT_QOS = 0;

    private String vmManufacturer;
    private String vmGroupId;

    private String deviceId;
    private int clientType;

    public DataBuilder(int clientType) {
        this.clientType = clientType;
    }

    // client type 1 is the VMS side, 2 is the CLI side
    public ArrayList<Subscription> getSubscriptions() {
        if (clientType == Messager.MESSAGER_CLIENT_TYPE_VMSERVICE) {
            ArrayList<Subscription> subArray = new ArrayList<>();
            subArray.add(new Subscription("KPM/VMS/ALL", DEFAULT_QOS));
            if (deviceId != null) subArray.add(new Subscription("KPM/VMS/ID/" + deviceId,DEFAULT_QOS));
            if (vmGroupId != null) subArray.add(new Subscription("KPM/VMS/GP/" + vmGroupId,DEFAULT_QOS));
            if (vmManufacturer != null) subArray.add(new Subscription("KPM/VMS/" + vmManufacturer,DEFAULT_QOS));
            return subArray;
        } else if (clientType == Messager.MESSAGER_CLIENT_TYPE_ANDROID) {
            ArrayList<Subscription> subArray = new ArrayList<>();
            if (deviceId != null) subArray.add(new Subscription("KPM/CLI/" + deviceId,DEFAULT_QOS));
            return subArray;
        }
        return null;
    }

    /**
     * deviceId is concatenated without a null check, so an unset id gives a topic ending in
     * "null". An unknown client type gives null.
     */
    public String getTargetTopic() {
        String topic = null;
        if (clientType == Messager.MESSAGER_CLIENT_TYPE_VMSERVICE) {
            topic = "KPM/CLI/" + deviceId ;
        } else if (clientType == Messager.MESSAGER_CLIENT_TYPE_ANDROID) {
            topic = "KPM/VMS/ID/" + deviceId;
        }
        return topic;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setVmGroupId(String vmGroupId) {
        this.vmGroupId = vmGroupId;
    }

    public void setVmManufacturer(String vmManufacturer) {
        this.vmManufacturer = vmManufacturer;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getClientType() {
        return clientType;
    }

    /**
     * "UKN" is returned for any client type other than the two Messager constants.
     */
    public String getClientIdPrefix() {
        if (clientType == Messager.MESSAGER_CLIENT_TYPE_ANDROID) {
            return "AND";
        } else if (clientType == Messager.MESSAGER_CLIENT_TYPE_VMSERVICE) {
            return "VMS";
        }
        return "UKN";
    }
}
