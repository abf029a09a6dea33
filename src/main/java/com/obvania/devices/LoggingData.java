/*
 * Holds one logged sample, with its id, temperature, humidity, data type and creation time, all
 * set by the constructor; the id and type can be changed later.
 */
package com.obvania.devices;

/**
 * logging data
 */
public class LoggingData {
    /**
     * DataType
     */
    public enum DataType {
        Normal, Mark, Alarm_H, Alarm_L, MarkAlarm
    }

    // Data id
    private int ID;
    // Data Temperature
    private double Temperature;
    // Data Humidity
    private double Humidity;
    // TypeID
    private DataType DataTypeID;
    // Data time
    private long CreateTime;

    public LoggingData(int id, double temperature, double humidity, DataType typeid, long datetime) {
        this.ID = id;
        this.Temperature = temperature;
        this.Humidity = humidity;
        this.DataTypeID = typeid;
        this.CreateTime = datetime;
    }

    public void setID(int id) {
        this.ID = id;
    }

    public int getID() {
        return ID;
    }

    public double getTemperature() {
        return Temperature;
    }

    public double getHumidity() {
        // Humidity outside 0–100 reads as -1000. For example, a stored 105.2 returns -1000, while
        // 0 and 100 are returned unchanged.
        if (this.Humidity < 0 || this.Humidity > 100)
            return -1000;
        return Humidity;
    }

    public DataType getDataTypeID() {
        return DataTypeID;
    }

    public void setDataTypeID(DataType dataTypeID) {
        this.DataTypeID = dataTypeID;
    }

    public long getCreateTime() {
        return CreateTime;
    }
}
