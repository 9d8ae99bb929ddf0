/*
 * Migrates the old flat reporting settings in table settingsentity into one XML setting when
 * Liquibase runs this custom change. execute first reads everything it needs: the reporting
 * key/value rows into a DomainReportConfig, an interpretation flag stored under an export key, a
 * stored generic-config XML, and, for each ERecordings value, the lead-group-to-report mappings,
 * falling back to built-in defaults. The resulting DomainReports tree is marshalled with JAXB and
 * inserted as the single row SETTING_PREFIX + ".config". A PDF filename is copied to an export
 * key. Last, the old reporting rows are deleted, so every read must happen before that delete.
 */
package ch.schiller.persistence.spi.changelog;

import ch.schiller.commons.Strings;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import liquibase.change.custom.CustomTaskChange;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.CustomChangeException;
import liquibase.exception.DatabaseException;
import liquibase.exception.SetupException;
import liquibase.exception.ValidationErrors;
import liquibase.resource.ResourceAccessor;

public class CustomTaskChangeDomainReport implements CustomTaskChange {

    /**
     * Every legacy key this change reads or deletes starts with this prefix followed by a dot; the
     * dot is literal in the LIKE patterns, since only % and _ are wildcards.
     */
    private static final String SETTING_PREFIX = "semaserver.reporting";
    private static final String SETTING_KEY = "SettingKey";
    private static final String SETTING_VALUE = "SettingValue";

    /**
     * Written into OwnerType and ApplicationId of both rows this change inserts, the .config row
     * and the export filename row.
     */
    private static final String SETTING_OWNER = "GLOBAL";
    private static final String SETTING_APPLICATIONID = "2.16.756.5.25.4.1.2";

    public CustomTaskChangeDomainReport() {
    }

    /**
     * Runs the loads, the stores and the delete in a fixed order. The new .config row is inserted
     * before the delete, and the delete's pattern would match it, which is why deleteOldSettings
     * spares that exact key.
     */
    @Override
    public void execute(Database database) throws CustomChangeException {

        final JdbcConnection connection = (JdbcConnection) database.getConnection();
        final DomainReports domainReports = new DomainReports();

        // Java evaluates arguments left to right, so the specific config, which itself first
        // queries the interpretation flag, is read before the generic config.
        final DomainReport domainReport = new DomainReport(loadDomainReportConfig(connection), loadDomainReportGenericConfig(connection));
        domainReports.addDomainReport(domainReport);
        // Iterates in enum declaration order, so the marshalled reporttype elements appear as
        // restingecg, restingrhythm, exerciseecg, ergospirometry, saecg, rescue, spirometry.
        for (final ERecordings recording : ERecordings.values()) {
            domainReport.addReport(loadDomainReportType(connection, recording));
        }
        storeDomainReports(connection, domainReports);

        // Must be read before deleteOldSettings, because the reporting pdf.filename key matches
        // the delete pattern; the copy is skipped when the value is null, empty or blank.
        final String filename = loadReportFilename(connection);
        if (Strings.isNotBlank(filename)) {
            storeReportFilename(connection, filename);
        }
        deleteOldSettings(connection);
    }

    @Override
    public String getConfirmationMessage() {
        return "Domain report settings successfully created";
    }

    @Override
    public void setUp() throws SetupException {
    }

    @Override
    public void setFileOpener(final ResourceAccessor resourceAccessor) {
    }

    /**
     * Performs no checks; an empty ValidationErrors lets Liquibase go straight to execute.
     */
    @Override
    public ValidationErrors validate(final Database database) {
        return new ValidationErrors();
    }

    /**
     * Collects every row under the reporting prefix into one config object. Rows such as leadgroup
     * mappings or generic.config also match the pattern but fall into the ignoring default branch
     * of setAttribute, so any field without a row keeps its initializer default.
     */
    private DomainReportConfig loadDomainReportConfig(final JdbcConnection connection) throws CustomChangeException {

        final String selectSQL = "SELECT " + SETTING_KEY + ", " + SETTING_VALUE + " FROM settingsentity" + " WHERE "
                + SETTING_KEY + " LIKE ?";

        final DomainReportConfig domainReportConfig = new DomainReportConfig(loadPrintInterpretationFlag(connection));
        // Closing the statement in try-with-resources also closes its ResultSet under JDBC, so rs
        // needs no separate close.
        try (PreparedStatement preparedStatement = connection.prepareStatement(selectSQL)) {
            preparedStatement.setString(1, SETTING_PREFIX + ".%");
            final ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                domainReportConfig.setAttribute(rs.getString(SETTING_KEY), rs.getString(SETTING_VALUE));
            }
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
        return domainReportConfig;
    }

    /**
     * Returns null when no row matches. If several rows match, the last one the database returns
     * wins, because the loop overwrites filename on each row.
     */
    private String loadReportFilename(final JdbcConnection connection) throws CustomChangeException {

        final String selectSQL = "SELECT " + SETTING_KEY + ", " + SETTING_VALUE + " FROM settingsentity" + " WHERE "
                + SETTING_KEY + " LIKE ?";

        String filename = null;
        try (PreparedStatement preparedStatement = connection.prepareStatement(selectSQL)) {
            preparedStatement.setString(1, SETTING_PREFIX + ".pdf.filename");
            final ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                filename = rs.getString(SETTING_VALUE);
            }
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
        return filename;
    }

    private void storeReportFilename(final JdbcConnection connection, final String filename) throws CustomChangeException {
        String insertSQL = "INSERT INTO settingsentity" + " (Id, OwnerType, " + SETTING_KEY + ", " + SETTING_VALUE
                + ", ApplicationId) VALUES (?,?,?,?,?)";

        try (PreparedStatement preparedStatement = connection.prepareStatement(insertSQL)) {
            preparedStatement.setString(1, UUID.randomUUID().toString());
            preparedStatement.setString(2, SETTING_OWNER);
            // The copy goes under the export prefix, not the reporting prefix, so
            // deleteOldSettings does not remove it.
            preparedStatement.setString(3, "semaserver.export.pdf.filename");
            preparedStatement.setString(4, filename);
            preparedStatement.setString(5, SETTING_APPLICATIONID);
            preparedStatement.executeUpdate();
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
    }

    /**
     * This key sits outside the reporting prefix, so it needs its own query and survives the final
     * delete.
     */
    private boolean loadPrintInterpretationFlag(final JdbcConnection connection) throws CustomChangeException {

        final String selectSQL = "SELECT " + SETTING_KEY + ", " + SETTING_VALUE + " FROM settingsentity" + " WHERE "
                + SETTING_KEY + " LIKE ?";

        String flag = null;
        try (PreparedStatement preparedStatement = connection.prepareStatement(selectSQL)) {
            preparedStatement.setString(1, "semaserver.export.interpretation.restriction.enabled");
            final ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                flag = rs.getString(SETTING_VALUE);
            }
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
        // Only the exact string "1" gives true; a missing row (null), "0", "true" or "yes" all
        // give false.
        return "1".equals(flag);
    }

    private DomainReportGenericConfig loadDomainReportGenericConfig(final JdbcConnection connection) throws CustomChangeException {

        final String selectSQL = "SELECT " + SETTING_KEY + ", " + SETTING_VALUE + " FROM settingsentity" + " WHERE "
                + SETTING_KEY + " LIKE ?";

        String data = null;
        try (PreparedStatement preparedStatement = connection.prepareStatement(selectSQL)) {
            preparedStatement.setString(1, "semaserver.reporting.generic.config");
            final ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                data = rs.getString(SETTING_VALUE);
            }
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
        // A missing or blank value yields a config holding the field initializer defaults;
        // otherwise the stored XML is parsed, and any elements absent from it keep those same
        // defaults.
        return Strings.isNotBlank(data) ? unmarshal(data) : new DomainReportGenericConfig();
    }

    /**
     * Builds one reporttype entry from rows keyed like SETTING_PREFIX +
     * ".restingecg.leadgroup_12". Example: that key is cut from "leadgroup" to give
     * "leadgroup_12", upper-cased to "LEADGROUP_12", matched case-insensitively to leadGroup_12,
     * and stored with lead group id 12 and the row's value as the report key.
     */
    private DomainReportType loadDomainReportType(final JdbcConnection connection, final ERecordings recordingType) throws CustomChangeException {

        final String selectSQL = "SELECT " + SETTING_KEY + ", " + SETTING_VALUE + " FROM settingsentity" + " WHERE "
                + SETTING_KEY + " LIKE ?";

        final DomainReportType domainReportType = new DomainReportType(recordingType.name());
        try (PreparedStatement preparedStatement = connection.prepareStatement(selectSQL)) {
            preparedStatement.setString(1, SETTING_PREFIX + "." + recordingType.name() + ".leadgroup%");
            final ResultSet rs = preparedStatement.executeQuery();
            while (rs.next()) {
                final String settingKey = rs.getString(SETTING_KEY);
                final String leadGroupName = settingKey.substring(settingKey.indexOf("leadgroup")).toUpperCase();
                final String key = rs.getString(SETTING_VALUE);

                // Keys whose suffix matches no lead group, such as "leadgroup_99", resolve to
                // unknown and are skipped rather than stored with id -1.
                ELeadGroup leadGroup = ELeadGroup.fromName(leadGroupName);
                if (leadGroup != ELeadGroup.unknown) {
                    domainReportType.addReport(leadGroup.getId(), key);
                }
            }
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }

        // Defaults are applied only when no recognized row was found for this recording type; a
        // type with even one mapping gets no defaults added for its other lead groups.
        if(domainReportType.getReports().isEmpty()) {
	        final Map<ELeadGroup, String> map = getDefaulReports(recordingType);
	        for(Map.Entry<ELeadGroup, String> entry : map.entrySet()) {
	        	domainReportType.addReport(entry.getKey().getId(), entry.getValue());
	        }        	
        }
        return domainReportType;
    }

    /**
     * Writes the whole tree as one formatted XML string under SETTING_PREFIX + ".config", with a
     * fresh random UUID as the row Id.
     */
    private void storeDomainReports(final JdbcConnection connection, final DomainReports domainReports)
            throws CustomChangeException {
        String insertSQL = "INSERT INTO settingsentity" + " (Id, OwnerType, " + SETTING_KEY + ", " + SETTING_VALUE
                + ", ApplicationId) VALUES (?,?,?,?,?)";

        try (PreparedStatement preparedStatement = connection.prepareStatement(insertSQL)) {
            preparedStatement.setString(1, UUID.randomUUID().toString());
            preparedStatement.setString(2, SETTING_OWNER);
            preparedStatement.setString(3, SETTING_PREFIX + ".config");
            preparedStatement.setString(4, marshal(domainReports));
            preparedStatement.setString(5, SETTING_APPLICATIONID);
            preparedStatement.executeUpdate();
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
    }

    /**
     * Removes every key under the reporting prefix except the just-written .config row and the
     * combined.restingecg row. That includes generic.config, pdf.filename and all leadgroup rows,
     * which are read earlier in execute.
     */
    private void deleteOldSettings(final JdbcConnection connection) throws CustomChangeException {
        final String deleteSQL =
                "DELETE FROM settingsentity WHERE " + SETTING_KEY + " LIKE ? AND " + SETTING_KEY + " <> ? AND " + SETTING_KEY + " <> ?";

        try (PreparedStatement preparedStatement = connection.prepareStatement(deleteSQL)) {
            preparedStatement.setString(1, SETTING_PREFIX + ".%");
            preparedStatement.setString(2, SETTING_PREFIX + ".config");
            preparedStatement.setString(3, SETTING_PREFIX + ".combined.restingecg");
            preparedStatement.executeUpdate();
        } catch (DatabaseException | SQLException ex) {
            throw new CustomChangeException(ex);
        }
    }
	
    /**
     * The returned EnumMap iterates in enum declaration order, so defaults are added in ascending
     * lead group id. For example, saecg yields ids 9 and 15, both mapped to the same summary
     * report key.
     */
    private Map<ELeadGroup, String> getDefaulReports(final ERecordings recordingType) {
    	final Map<ELeadGroup, String> defaultReports = new EnumMap<>(ELeadGroup.class);
    	
   		switch (recordingType) {
    	
    		case restingecg:
    			defaultReports.put(ELeadGroup.leadGroup_09, "RHYTHMS_10S_25MMS_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_12, "RHYTHMS_10S_25MMS_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_15, "RHYTHMS_10S_25MMS_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_16, "RHYTHMS_10S_25MMS_1PAGE");
    			break;
    		case restingrhythm:
    			defaultReports.put(ELeadGroup.leadGroup_09, "RECG_SUMMARY_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_12, "RECG_SUMMARY_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_15, "RECG_SUMMARY_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_16, "RECG_SUMMARY_1PAGE");
    			break;
    		case saecg:
    			defaultReports.put(ELeadGroup.leadGroup_09, "SAECG_SUMMARY_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_15, "SAECG_SUMMARY_1PAGE");
    			break;
    		case exerciseecg:
    			defaultReports.put(ELeadGroup.leadGroup_12, "EECG_SUMMARY_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_15, "EECG_SUMMARY_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_16, "EECG_SUMMARY_1PAGE");
    			break;
    		case ergospirometry:
    			defaultReports.put(ELeadGroup.leadGroup_12, "EECG_SUMMARY_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_15, "EECG_SUMMARY_1PAGE");
    			defaultReports.put(ELeadGroup.leadGroup_16, "EECG_SUMMARY_1PAGE");
    			break;
    		case rescue:
    			defaultReports.put(ELeadGroup.leadGroup_01, "RESCUE_CPR_1PAGE");
    			break;
    		case spirometry:
    			// Spirometry has no leads, so its single default uses the lead group with id 0.
    			defaultReports.put(ELeadGroup.leadgroup_noleads, "FVC_PRE_POST_1PAGE");
    			break;
    		default:
    			break;
    	}
    	return defaultReports;
    }
    
    /**
     * The constant names are used verbatim both in the legacy key pattern and as the marshalled
     * reporttype name attribute, so renaming one changes which rows are read and what XML is
     * written.
     */
    private enum ERecordings {
        restingecg, restingrhythm, exerciseecg, ergospirometry, saecg, rescue, spirometry
    }

    /**
     * Each id equals the number in the constant's name and becomes the leadgroup attribute in the
     * XML; unknown with id -1 is only a sentinel for unmatched names.
     */
    private enum ELeadGroup {

        leadgroup_noleads(0), leadGroup_01(1), leadGroup_03(3), leadGroup_06(6), leadGroup_07(7), leadGroup_09(9), leadGroup_12(12),
        leadGroup_15(15), leadGroup_16(16), leadgroup_17(17), unknown(-1);

        private final int id;

        ELeadGroup(final int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        /**
         * Does a linear, case-insensitive match on the constant name and returns unknown instead
         * of null when nothing matches.
         */
        public static ELeadGroup fromName(String name) {
            for (ELeadGroup lg : values()) {
                if (lg.name().equalsIgnoreCase(name)) {
                    return lg;
                }
            }
            return unknown;
        }
    }

    /**
     * Builds a new JAXBContext on each call; execute calls this once. Formatted output puts line
     * breaks and indentation into the stored setting value.
     */
    private static String marshal(final DomainReports domainReports) throws CustomChangeException {
        try {
            final JAXBContext context = JAXBContext.newInstance(DomainReports.class);
            final Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);

            final StringWriter writer = new StringWriter();
            marshaller.marshal(domainReports, writer);
            return writer.getBuffer().toString();
        } catch (JAXBException ex) {
            throw new CustomChangeException(ex);
        }
    }

    /**
     * The stored XML must have genericreportconfig as its root element, matching the annotation on
     * DomainReportGenericConfig, for the cast to hold.
     */
    private static DomainReportGenericConfig unmarshal(final String dtoData) throws CustomChangeException {
        try {
            final JAXBContext context = JAXBContext.newInstance(DomainReportGenericConfig.class);
            final Unmarshaller unmarshaller = context.createUnmarshaller();
            // stored XML is parsed without DTDs or external entities
            final XMLInputFactory inputFactory = XMLInputFactory.newFactory();
            inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            final XMLStreamReader reader = inputFactory.createXMLStreamReader(new StringReader(dtoData));
            return (DomainReportGenericConfig) unmarshaller.unmarshal(reader);
        } catch (JAXBException | XMLStreamException ex) {
            throw new CustomChangeException(ex);
        }
    }

    /**
     * Root of the stored XML: domainreports contains one domainreport element per added
     * DomainReport, and execute adds exactly one.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlRootElement(name = "domainreports")
    private final static class DomainReports {

        @XmlElement(name = "domainreport")
        private final List<DomainReport> reports = new ArrayList<>();

        /**
         * JAXB requires a no-argument constructor on mapped classes; the same holds for the nested
         * classes below.
         */
        public DomainReports() {
        }

        public void addDomainReport(final DomainReport domainReport) {
            this.reports.add(domainReport);
        }
    }

    //@formatter:off
	@XmlAccessorType(XmlAccessType.FIELD)
	private final static class DomainReport {

		/**
		 * Marshals to domainreport/config; the field-level access type means every non-static,
		 * non-transient field is written, even without annotations.
		 */
		@XmlElement(name = "config")
		private DomainReportConfig config;

		@XmlElement(name = "genericconfig")
		private DomainReportGenericConfig genericConfig;
		
		/**
		 * Filled by execute with one entry per ERecordings value, each written as a reporttype
		 * element.
		 */
		@XmlElement(name = "reporttype")
		private final List<DomainReportType> reportTypes = new ArrayList<>();

		public DomainReport() {
		}
 
		public DomainReport(final DomainReportConfig config, final DomainReportGenericConfig genericConfig) {
			this.config = config;
			this.genericConfig = genericConfig;
		}
		
		/**
		 * Appends without checking for duplicates; execute calls it once per recording type.
		 */
		public void addReport(final DomainReportType domainReportType) {
			reportTypes.add(domainReportType);
		}
	}
	
	@XmlAccessorType(XmlAccessType.FIELD)
	private final static class DomainReportType {

		/**
		 * Written as an XML attribute holding the ERecordings constant name.
		 */
		@XmlAttribute(name = "name")
		private String name;

		@XmlElement(name = "report")
		private final List<DomainReportKey> reports = new ArrayList<>();
		
		public DomainReportType() {
		}

		public DomainReportType(final String name) {
			this.name = name;
		}

		/**
		 * Returns the live list; loadDomainReportType checks it for emptiness to decide whether
		 * defaults are needed.
		 */
		public List<DomainReportKey> getReports() {
			return reports;
		}

		/**
		 * Example: addReport(12, "EECG_SUMMARY_1PAGE") marshals as a report element with
		 * leadgroup="12" and key="EECG_SUMMARY_1PAGE".
		 */
		public void addReport(final int leadgroup, final String key) {
			reports.add(new DomainReportKey(leadgroup, key));
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	private final static class DomainReportKey {

		/**
		 * A plain int, so a lead group id is always written, including 0 for the no-leads group.
		 */
		@XmlAttribute(name = "leadgroup")
		private int leadgroup;

		@XmlAttribute(name = "key")
		private String key;

		public DomainReportKey() {
		}

		public DomainReportKey(final int leadgroup, final String key) {
			this.leadgroup = leadgroup;
			this.key = key;
		}
	}

	/**
	 * Each field marshals as an element named after the field. The initializer values are the
	 * defaults kept when the matching legacy key has no row, and companyImage is written by JAXB
	 * as base64Binary.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	private final static class DomainReportConfig {

		private String pdfConformance = "NONE";
		private String companyInfo1 = null;
		private String companyInfo2 = null;
		private String companyInfo3 = null;
		private byte[] companyImage = null;
		private String leadOrder = "STANDARD";
		private String rhythmMode = "Sequential";
		private String paperFormat = "A4";
		private String gridColor = "Grey";
		private String gridColorLightness = "Normal";
		private String lineWidth = "Normal";
		private String rhythmLead1 = "ECG_I";
		private String rhythmLead2 = "ECG_II";
		private String rhythmLead3 = "ECG_III";
		/**
		 * Set only from the constructor argument; no legacy key updates it.
		 */
		private boolean printInterpretationIfValidated;
		/**
		 * Always false after construction; setAttribute has no key for it.
		 */
		private boolean showReferenceCurve;

		public DomainReportConfig(final boolean printInterpretationIfValidated) {
			this.printInterpretationIfValidated = printInterpretationIfValidated;
			this.showReferenceCurve = false;
		}

		/**
		 * The key must equal the full prefixed setting key exactly; keys that differ in case or
		 * have extra suffixes reach the default branch and change nothing.
		 */
		public void setAttribute(final String key, final String value) {
			switch (key) {
				case SETTING_PREFIX + ".pdf.conformance":
					pdfConformance = value;
					break;
				case SETTING_PREFIX + ".companyinfo1":
					companyInfo1 = value;
					break;
				case SETTING_PREFIX + ".companyinfo2":
					companyInfo2 = value;
					break;
				case SETTING_PREFIX + ".companyinfo3":
					companyInfo3 = value;
					break;
				case SETTING_PREFIX + ".companyimage":
					// The stored text is decoded back to bytes here and encoded again by JAXB on
					// marshal. Invalid Base64 throws IllegalArgumentException, which the
					// SQLException and DatabaseException catch in loadDomainReportConfig does not
					// convert into a CustomChangeException.
					companyImage = Base64.getDecoder().decode(value);
					break;
				case SETTING_PREFIX + ".leadorder":
					leadOrder = value;
					break;
				case SETTING_PREFIX + ".rhythmmode":
					rhythmMode = value;
					break;
				case SETTING_PREFIX + ".paperformat":
					paperFormat = value;
					break;
				case SETTING_PREFIX + ".gridcolor":
					gridColor = value;
					break;
				case SETTING_PREFIX + ".gridcolorlightness":
					gridColorLightness = value;
					break;
				case SETTING_PREFIX + ".linewidth":
					lineWidth = value;
					break;
				case SETTING_PREFIX + ".rhythmlead1":
					rhythmLead1 = value;
					break;
				case SETTING_PREFIX + ".rhythmlead2":
					rhythmLead2 = value;
					break;
				case SETTING_PREFIX + ".rhythmlead3":
					rhythmLead3 = value;
					break;
				default:
					// do nothing
					break;
			}
		}
	}

	/**
	 * Serves both as the parsed form of the stored generic.config XML and as the genericconfig
	 * element in the new document. A field absent from the stored XML keeps its initializer value.
	 */
	@XmlRootElement(name = "genericreportconfig")
	@XmlAccessorType(XmlAccessType.FIELD)
	private final static class DomainReportGenericConfig {

		private String field01 = "Name_First_Last";
		private String field02 = "PatientId";
		private String field03 = "DateOfBirth";
		private String field04 = "Age";
		private String field05 = "Gender";
		private String field06 = "Ethnicity";
		private String field07 = "Height";
		private String field08 = "Weight";
		private String field10 = "Medication";
		private String field11 = "Remark";
		private String field12 = "VisitId";
		private String field13 = "Room";
		private String field14 = "OrderId";
		private String field15 = "OrderingProvider";
		private String field16 = "ReferringPhysician";
		private String field17 = "DeviceId";
		/**
		 * field18 and field19 have no default and stay null unless the stored XML sets them; JAXB
		 * leaves out null fields when marshalling.
		 */
		private String field18;
		private String field19;

		public DomainReportGenericConfig() {
		}
	}
	//@formatter:on
}
