/*
 * Shared constants for the provisioning code: message and attribute type codes, a local UDP
 * listener address and port, database table and column names, and SQL statements whose ?
 * placeholders the caller binds in order. The class also has one helper that turns an exception's
 * stack trace into a string. Several names share a value, e.g. CONFIGURATION_RESPONSE and
 * MSG_TYPE_DIALER_RESPONSE_BS2 are both 20002, so code that switches on these codes cannot tell
 * them apart.
 */
package com.pribebex.provisioningclass;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ConstantsProv {
    /**
     * Request and response codes sit in the 20000 range, while MSG_TYPE and ATTR_TYPE values below
     * are small integers; a new code must not clash with any of them.
     */
    public static final int CONFIGURATION_REQUEST = 20001;
    public static final int CONFIGURATION_RESPONSE = 20002;

    public static final String ACTION = "Action";
    public static final String BATCHNUMBER = "BatchNumber";
    public static final int MSG_TYPE_DIALER_REQUEST_BS2 = 10;
    public static final int REQUEST_TYPE_DIALER_BS2 = 11;
    public static final int LISTENING_NETWORK_TYPE_BS2_UDP = 1;
    /**
     * The listener is bound to the loopback address, so only processes on the same device can
     * reach it; the port is kept as a String and must be parsed before use as a number.
     */
    public static final String UDP_BS2_LISTENER = "127.0.0.1";
    public static final String UPD_LISTENER_PORT = "12001";
    public static final int ATTR_TYPE_TRANSACTION_ID = 12;
    public static final int ATTR_TYPE_DIALER_IP = 13;
    public static final int ATTR_TYPE_BS1_PACKET = 14;
    /**
     * A minimum length of 4 bytes, below which a received packet is presumably treated as too
     * short to read.
     */
    public static final int MINIMUM_PACKET_LEN = 4;
    public static final int MSG_TYPE_DIALER_RESPONSE_BS2 = 20002;

    /**
     * Column holding the sequence number compared against the last seen id in
     * FETCH_ALL_RECORDS_MODIFIED_AFTER_LAST_MODF_ID; rows with a greater value count as new
     * changes.
     */
    public static final String MODF_ID="NextSequenceId";


    //********* Table Name Provisioning Database *************/////////

    public static final String SERVERDETAILSTABLE = "ServerDetails";
    public static final String USERDETAILSTABLE = "UserDetails";
    public static final String CHECKSUMDETAILSTABLE = "CheckSumDetails";


    ////////////////////////////////Properties Table///////////////////////////

    public static final String FETCH_ALL_RECORDS_MODIFIED_AFTER_LAST_MODF_ID = "select * from ModificationDetails where NextSequenceId > ?";
    public static final String COUNT = "Count";
    public static final String FETCH_ALL_DETAILS_PROPERTIESTABLE = "Select * from PropertiesTable";
    /**
     * A single ? placeholder is bound to the property key, e.g. DNSLIST or WORKER_THREADS_COUNT.
     */
    public static final String FETCH_SINGLE_ROW_DETAILS_PROPERTIESTABLE = "Select * from PropertiesTable where key = ? ";
    public static final String SERVICEACTIVATIONTIME = "ServiceActivationTime";
    public static final String SERVICEDEACTIVATIONTIME = "ServiceDeactivationTime";
    public static final String ENABLED = "enabled";
    public static final String DNSLIST = "dnslist";

    ////////////////////////User/////////////////////////
    public static final String USERNAME = "UserName";
    public static final String PASSWORD = "Password";
    public static final String MAXDEVICESALLOWED = "MaxDevicesAllowed";
    public static final String IMEI = "Imei";
    public static final String USERCREATIONTIME = "UserCreationTime";
    public static final String USEREXIPRYTIME = "UserExipryTime";
    public static final String USERACTIVATIONTIME = "UserActivationTime";
    public static final String USERSTATUS = "UserStatus";
    public static final String FETCH_SINGLE_ROW_USER_DETAILS = "select * from UserDetails where UserName = ?";
    /**
     * The new value binds to the first ? and the user name to the second, matching the order in
     * the SQL text.
     */
    public static final String UPDATE_IMEI_USERDETAILS_TABLE = " update UserDetails set imei=? where UserName = ?";
    public static final String UPDATE_USER_DETAILS_ACTIVATION_DATE = " update UserDetails set ServiceActivationTime=? where UserName = ?";
    public static final String UPDATE_USER_DETAILS_EXIPRY_DATE = "update UserDetails set ServiceDeactivationTime=? where UserName = ?";
    public static final String PINTYPE = "PinType";

    ////////////////////////Server/////////////////////////
    public static final String SERVERDETAILSID = "ServerDetailsID";
    public static final String SERVERNAME = "ServerName";
    public static final String SERVERSTATUS = "ServerStatus";
    public static final String SERVERIP = "ServerIP";
    public static final String SERVERPORTANDPROTOCOL = "ServerPortAndProtocol";
    public static final String RESELLERID = "ResellerID";
    public static final String FETCH_SINGLE_ROW_SERVER_DETAILS = "select * from ServerDetails where ServerDetailsID = ?";

    /////////////////Properties Table Key and value////////////
    public static final String PRIMARY_KEY = "PrimaryKey";
    public static final String TABLE_NAME = "TableName";
    public static final String WORKER_THREADS_COUNT = "WorkerCount";


    /////////////////Receiver /////////////////////////////
    public static final String LASTUPDATEDTIME = "lastUpdatedTime";
    public static final String CURRENT_TIME = "CurrentTime";
    public static final String COMMUNICATION_MODE = "CommunicationMode";

   /**
    * A SimpleDateFormat-style pattern: abbreviated month name, two-digit day, then 24-hour hours
    * and minutes.
    */
   public static final String DATA_LOG_DATE_FORMAT = "MMM dd, HH:mm";
    public static final String CONFIG_FILE_NAME = "VPNConfigurationFile.cfg";


    /**
     * Writes the full printed trace, including any "Caused by" sections, into memory and returns
     * it as text for logging.
     */
    public static String catchExceptionStackTrace(Exception e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
