/*
 * Copies devices from the `device` table into `t_device`, giving each device that has roles its
 * own new group in `t_devicegroup` and copying its role names into `t_devicerole`. `execute` first
 * reads every source row into a set, skipping blank serial numbers and keeping one device per
 * serial number, and queries each kept device's roles as it goes. Only after all reading is done
 * does it write, device by device: first the group row, then the role rows that point at it, then
 * the device row with that group's id. The instance counter `devicegroupNumber` is shared by all
 * group inserts of one run.
 */
package ch.schiller.persistence.spi.changelog;

import ch.schiller.commons.Strings;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class CustomTaskChangeDeviceManagement implements CustomTaskChange {

    /**
     * Source of generated group names; it advances once per created group, so one run names them
     * GRP1, GRP2 and so on.
     */
    private int devicegroupNumber = 1;
    
    @Override
    public void execute(Database database) throws CustomChangeException {
        // The cast requires Liquibase to be running on a JDBC connection.
        JdbcConnection connection = (JdbcConnection) database.getConnection();
        // The whole source table and its roles are read before anything is inserted.
        Set<Device> devices = loadDevices(connection);
        
        // This is HashSet iteration order, not the DeviceId order of the query, so the GRP numbers
        // are not assigned by DeviceId.
        for (Device device : devices) {
            storeDevice(connection, device);
        }
    }

    @Override
    public String getConfirmationMessage() {
        return "SEMA3 Devicemanagment successfully migrated";
    }

    @Override
    public void setUp() throws SetupException {        
    }

    @Override
    public void setFileOpener(ResourceAccessor ra) {
    }

    @Override
    public ValidationErrors validate(Database database) {
        // An empty result makes Liquibase accept this change on any database.
        return new ValidationErrors();
    }

    private void storeDevice(JdbcConnection connection, Device device) throws CustomChangeException {
        try {
            // Stays null for devices without roles, so their FK_DeviceGroup is written as null.
            String deviceGroupId = null;
            // The group row is inserted before the roles and the device that reference its id.
            if(!device.getRoles().isEmpty()) {
                deviceGroupId = insertDeviceGroupId(connection);
                insertDeviceRoles(connection, deviceGroupId, device.getRoles());
            }            
            insertDevice(connection, device, deviceGroupId);
        }catch(DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
    }

    private String insertDeviceGroupId(JdbcConnection connection) throws SQLException, DatabaseException {
        // Create DeviceGroup
        String deviceGroupId = UUID.randomUUID().toString();
        String insertSQLDeviceGroup = "INSERT INTO t_devicegroup (Id, Name) VALUES ("
                + "?,?)";
        try (PreparedStatement preparedStatementDeviceGroup = connection.prepareStatement(insertSQLDeviceGroup)) {
            preparedStatementDeviceGroup.setString(1, deviceGroupId);
            // Post-increment: the counter starts at 1, so the first group is named GRP1 and the
            // counter then holds 2.
            preparedStatementDeviceGroup.setString(2, "GRP" + devicegroupNumber++);
            preparedStatementDeviceGroup.executeUpdate();
        }
        return deviceGroupId;
    }

    private void insertDeviceRoles(JdbcConnection connection, String deviceGroupId, Collection<String> roles) throws SQLException, DatabaseException {
        String insertSQLDeviceRole = "INSERT INTO t_devicerole (Id, Name, FK_DeviceGroup) VALUES ("
                + "?,?,?)";

        // One statement is reused for every role; each pass resets all three parameters and
        // inserts one row, so three roles give three rows, each with a fresh UUID.
        try (PreparedStatement preparedStatementDeviceRole = connection.prepareStatement(insertSQLDeviceRole)) {
            for (String role : roles) {
                preparedStatementDeviceRole.setString(1, UUID.randomUUID().toString());
                preparedStatementDeviceRole.setString(2, role);
                preparedStatementDeviceRole.setString(3, deviceGroupId);
                preparedStatementDeviceRole.executeUpdate();
            }
        }
    }

    private void insertDevice(JdbcConnection connection, Device device, String deviceGroupId) throws SQLException, DatabaseException {
        String insertSQLDevice = "INSERT INTO t_device (Id, SerialNumber, ApplicationId, DeviceId, DeviceMode, IPAddress, Model, SwVersion, FK_DeviceGroup) VALUES ("
                + "?,?,?,?,?,?,?,?,?)";
            
        try (PreparedStatement preparedStatementDevice = connection.prepareStatement(insertSQLDevice)) {
            // A fresh UUID is used, so the source row's Id is not carried into `t_device`.
            preparedStatementDevice.setString(1, UUID.randomUUID().toString());
            preparedStatementDevice.setString(2, device.getSerialNr());
            // ApplicationId and DeviceMode get the same fixed values for every migrated device.
            preparedStatementDevice.setString(3, "APPL1");
            preparedStatementDevice.setString(4, device.getDeviceId());
            preparedStatementDevice.setString(5, "Enabled");
            // Reads the field directly, which is the same value `getIpAddress` returns.
            preparedStatementDevice.setString(6, device.ipAddress);
            preparedStatementDevice.setString(7, device.getModel());
            preparedStatementDevice.setString(8, device.getVersion());
            preparedStatementDevice.setString(9, deviceGroupId);
            preparedStatementDevice.executeUpdate();
        }
    }
    
    private Set<Device> loadDevices(JdbcConnection connection) throws CustomChangeException {
        Set<Device> devices = new HashSet<>();
        // Ordering by DeviceId decides which of several rows with the same serial number is kept:
        // the one seen first.
        String selectSQL = "SELECT Id, DeviceId, SerialNr, IPAddress, Model, Version FROM device ORDER BY DeviceId";

        try(Statement statement = connection.createStatement()) {            
            try(ResultSet rs = statement.executeQuery(selectSQL)) {
                final String fieldId = "Id";
                final String fieldDeviceId = "DeviceId";
                final String fieldSerialNr = "SerialNr";
                final String fieldIPAddress = "IPAddress";
                final String fieldModel = "Model";
                final String fieldVersion = "Version";
                while (rs.next()) {                    
                    Device device = new Device(
                            rs.getString(fieldId),
                            rs.getString(fieldDeviceId),
                            rs.getString(fieldSerialNr),
                            rs.getString(fieldIPAddress),
                            rs.getString(fieldModel),
                            rs.getString(fieldVersion));
                    
                    // Because equality compares only serialNr, rows with DeviceId A and B that
                    // both have serial "S1" give one device, A. B's roles are never queried or
                    // merged. Roles are attached only to devices that are kept.
                    if(Strings.isNotBlank(device.getSerialNr()) && !devices.contains(device)) {
                       attachRoles(connection, device);
                       devices.add(device);
                    }                    
                }
            }
        }        
        catch(DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
        return devices;
    }
    
    private void attachRoles(JdbcConnection connection, Device device) throws CustomChangeException {       
        // Roles are matched through the source device's Id, not its DeviceId.
        String selectSQL = "SELECT RoleName FROM devicerole WHERE FK_Device = ?";
        try(PreparedStatement statement = connection.prepareStatement(selectSQL)) {
            statement.setString(1, device.getId());
            try(ResultSet rs = statement.executeQuery()) {
                final String fieldRoleName = "RoleName";
                while (rs.next()) {                    
                      // A Set is used, so a role name repeated in the source yields one role row.
                      device.addRole(rs.getString(fieldRoleName));
                }
            }
        }        
        catch(DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
    }
    
    /**
     * Holds one source row plus its role names; identity is the serial number alone.
     */
    private static final class Device {

        private final String id;
        private final String deviceId;
        private final String serialNr;
        private final String ipAddress;
        private final String model;
        private final String version;
        private final Date lastUpdate;
        /**
         * Filled after construction by `attachRoles`; it takes no part in equals or hashCode.
         */
        private final Set<String> roles;
        
        public Device(String id, String deviceId, String serialNr, String ipAddress, String model, String version) {            
            this.id = id;
            this.deviceId = deviceId;
            this.serialNr = serialNr;
            this.ipAddress = ipAddress;
            this.model = model;
            this.version = version;
            this.lastUpdate = new Date();
            this.roles = new HashSet<>();
        }

        public String getId() {
            return id;
        }

        
        public String getDeviceId() {
            return deviceId;
        }

        public String getSerialNr() {
            return serialNr;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public String getModel() {
            return model;
        }

        public String getVersion() {
            return version;
        }              

        public Date getLastUpdate() {
            return lastUpdate;
        }        

        /**
         * Returns the live set, which `storeDevice` and `insertDeviceRoles` read directly.
         */
        public Set<String> getRoles() {
            return roles;
        }
        
        public void addRole(String role) {
            this.roles.add(role);
        }

        @Override
        public int hashCode() {
            // Only serialNr contributes; a null serial hashes to 0, giving 79 * 3 + 0 = 237, which
            // matches equals treating null serials as equal.
            int hash = 3;
            hash = 79 * hash + Objects.hashCode(this.serialNr);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            // An exact class comparison, so only another Device can be equal.
            if (getClass() != obj.getClass()) {
                return false;
            }
            final Device other = (Device) obj;
            // Objects.equals counts two null serial numbers as equal.
            if (!Objects.equals(this.serialNr, other.serialNr)) {
                return false;
            }
            
            return true;
        }               
    }
}
