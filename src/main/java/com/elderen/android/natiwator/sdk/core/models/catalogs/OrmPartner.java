/*
 * Maps a partner to the partner table and carries it, together with any loaded contacts, through
 * Parcels. The name parts, birth date, gender, two text identifiers and three relation flags are
 * columns, each changed through a setter that reports the old and new value to notifyFieldChanged.
 * The contact list is not a column: it is filled on demand by querying the OrmContactInformation
 * rows that point back to this partner by simple class name and id. The parcel ends with a
 * presence flag for that list, so a partner whose contacts were never loaded is rebuilt without
 * them and loads them again when asked.
 */
package com.elderen.android.natiwator.sdk.core.models.catalogs;

import android.os.Parcel;
import android.os.Parcelable;
import com.elderen.android.natiwator.sdk.R;
import com.elderen.android.natiwator.sdk.core.database.dao.catalogs.PartnerDao;
import com.elderen.android.natiwator.sdk.core.models.enums.OrmGender;
import com.elderen.android.natiwator.sdk.core.models.registers.OrmContactInformation;
import com.elderen.android.sdk.ElderenPlatform;
import com.elderen.android.sdk.core.database.dao.core.ModelDao;
import com.elderen.android.sdk.core.models.core.OrmCatalog;
import com.elderen.android.sdk.core.models.core.OrmEnumeration;
import com.elderen.android.sdk.core.models.core.OrmModel;
import com.elderen.android.sdk.core.types.OrmCollection;
import com.elderen.android.sdk.shared.context.ProjectHelper;
import com.elderen.android.sdk.shared.helpers.ParcelableHelper;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;
import java.sql.SQLException;
import java.util.UUID;
import org.joda.time.DateTime;

/**
 * Справочник "Контрагенты"
 */
@DatabaseTable(tableName = "partner", daoClass = PartnerDao.class)
public class OrmPartner extends OrmCatalog {
    /**
     * Column names, also the keys given to notifyFieldChanged.
     */
    public static final String FIELD_FIRST_NAME = "first_name";
    public static final String FIELD_LAST_NAME = "last_name";
    public static final String FIELD_MIDDLE_NAME = "middle_name";
    public static final String FIELD_BIRTH_DATE = "birth_date";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_ITN = "itn";
    public static final String FIELD_IEC = "iec";
    public static final String FIELD_CLIENT = "client";
    public static final String FIELD_SUPPLIER = "supplier";
    public static final String FIELD_OTHER_RELATIONS = "other_relations";

    public static final Parcelable.Creator<OrmPartner> CREATOR = new Parcelable.Creator<OrmPartner>() {
        @Override
        public OrmPartner createFromParcel(Parcel in) {
            return new OrmPartner(in);
        }

        @Override
        public OrmPartner[] newArray(int size) {
            return new OrmPartner[size];
        }
    };

    @DatabaseField(columnName = FIELD_FIRST_NAME)
    private String firstName;

    @DatabaseField(columnName = FIELD_LAST_NAME)
    private String lastName;

    @DatabaseField(columnName = FIELD_MIDDLE_NAME)
    private String middleName;

    /**
     * The column is birth_date, while the field and its accessors are spelled birthdate;
     * FIELD_BIRTH_DATE links the two.
     */
    @DatabaseField(columnName = FIELD_BIRTH_DATE)
    private DateTime birthdate;

    /**
     * Stored as an OrmGender enumeration; in a parcel it travels as its value string.
     */
    @DatabaseField(columnName = FIELD_GENDER)
    private OrmGender gender;

    @DatabaseField(columnName = FIELD_ITN)
    private String itn;

    @DatabaseField(columnName = FIELD_IEC)
    private String iec;

    /** A partner made at the cash desk is a customer, as the check's partner selection lists them. */
    @DatabaseField(columnName = FIELD_CLIENT)
    private boolean client = true;

    @DatabaseField(columnName = FIELD_SUPPLIER)
    private boolean supplier;

    @DatabaseField(columnName = FIELD_OTHER_RELATIONS)
    private boolean otherRelations;

    private transient OrmCollection<OrmContactInformation> contactItemList;

    /**
     * ORMLite uses this no-argument constructor when it reads rows; the client flag starts as true
     * here as well.
     */
    public OrmPartner() {
    }

    public OrmPartner(Parcel in) {
        super(in);
        firstName = ParcelableHelper.readString(in);
        lastName = ParcelableHelper.readString(in);
        middleName = ParcelableHelper.readString(in);
        birthdate = ParcelableHelper.readDateTime(in);
        // OrmEnumeration.valueOf maps the written getValue string back to the OrmGender constant.
        gender = OrmEnumeration.valueOf(OrmGender.class, ParcelableHelper.readString(in));
        itn = ParcelableHelper.readString(in);
        iec = ParcelableHelper.readString(in);
        // The parcel value replaces client's default of true, so an unparceled partner keeps
        // whatever flag was written.
        client = ParcelableHelper.readBoolean(in);
        supplier = ParcelableHelper.readBoolean(in);
        otherRelations = ParcelableHelper.readBoolean(in);
        // A flag of 0 means the list was never loaded, so it stays null and the getter queries the
        // database later; with a flag of 1, the typed list is rebuilt through
        // OrmContactInformation.CREATOR.
        contactItemList = in.readInt() != 0 ? new OrmCollection<>(in.createTypedArrayList(OrmContactInformation.CREATOR)) : null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        ParcelableHelper.write(dest, firstName);
        ParcelableHelper.write(dest, lastName);
        ParcelableHelper.write(dest, middleName);
        ParcelableHelper.write(dest, birthdate);
        ParcelableHelper.write(dest, gender != null ? gender.getValue() : null);
        ParcelableHelper.write(dest, itn);
        ParcelableHelper.write(dest, iec);
        ParcelableHelper.write(dest, client);
        ParcelableHelper.write(dest, supplier);
        ParcelableHelper.write(dest, otherRelations);
        // The int flag tells a null list from an empty one, so it must be written before the list,
        // just as the constructor reads it before the list.
        dest.writeInt(contactItemList != null ? 1 : 0);
        if (contactItemList != null)
            dest.writeTypedList(contactItemList);
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        String oldValue = this.firstName;
        this.firstName = firstName;
        notifyFieldChanged(FIELD_FIRST_NAME, oldValue, firstName);
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        String oldValue = this.lastName;
        this.lastName = lastName;
        notifyFieldChanged(FIELD_LAST_NAME, oldValue, lastName);
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        String oldValue = this.middleName;
        this.middleName = middleName;
        notifyFieldChanged(FIELD_MIDDLE_NAME, oldValue, middleName);
    }

    public DateTime getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(DateTime birthdate) {
        DateTime oldValue = this.birthdate;
        this.birthdate = birthdate;
        notifyFieldChanged(FIELD_BIRTH_DATE, oldValue, birthdate);
    }

    public OrmGender getGender() {
        return gender;
    }

    public void setGender(OrmGender gender) {
        OrmGender oldValue = this.gender;
        this.gender = gender;
        notifyFieldChanged(FIELD_GENDER, oldValue, gender);
    }

    public String getItn() {
        return itn;
    }

    public void setItn(String itn) {
        String oldValue = this.itn;
        this.itn = itn;
        notifyFieldChanged(FIELD_ITN, oldValue, itn);
    }

    public String getIec() {
        return iec;
    }

    public void setIec(String iec) {
        String oldValue = this.iec;
        this.iec = iec;
        notifyFieldChanged(FIELD_IEC, oldValue, iec);
    }

    public boolean isClient() {
        return client;
    }

    public void setClient(boolean client) {
        boolean oldValue = this.client;
        this.client = client;
        notifyFieldChanged(FIELD_CLIENT, oldValue, client);
    }

    public boolean isSupplier() {
        return supplier;
    }

    public void setSupplier(boolean supplier) {
        boolean oldValue = this.supplier;
        this.supplier = supplier;
        notifyFieldChanged(FIELD_SUPPLIER, oldValue, supplier);
    }

    public boolean isOtherRelations() {
        return otherRelations;
    }

    public void setOtherRelations(boolean otherRelations) {
        boolean oldValue = this.otherRelations;
        this.otherRelations = otherRelations;
        notifyFieldChanged(FIELD_OTHER_RELATIONS, oldValue, otherRelations);
    }

    /**
     * The partner's contact information. It isn't a column: it is read from the open account's
     * database the first time it is asked for (a new partner has none), and the callers store the
     * contacts they change themselves.
     */
    public OrmCollection<OrmContactInformation> getContactItemList() {
        // The query runs only while nothing is cached; after that, the same collection is
        // returned, including any changes callers made to it.
        if (contactItemList == null) {
            // The field is assigned before the query, so later calls reuse this collection and
            // don't query again; for a new partner, or when there is no ProjectHelper, the
            // collection stays empty.
            contactItemList = new OrmCollection<>();
            ProjectHelper projectHelper = ProjectHelper.instance();
            if (!isNew() && projectHelper != null) {
                try {
                    ModelDao<OrmContactInformation> dao = projectHelper.getDao(OrmContactInformation.class);
                    QueryBuilder<OrmContactInformation, UUID> builder = dao.queryBuilder();
                    // Selects the rows that aren't marked deleted and whose owner type and owner
                    // id match this partner, for example owner type "OrmPartner" together with
                    // this partner's id.
                    builder.where().eq(OrmModel.FIELD_DELETED, false)
                            .and().eq(OrmContactInformation.FIELD_OWNER_TYPE, getClass().getSimpleName())
                            .and().eq(OrmContactInformation.FIELD_OWNER_ID, getId());
                    contactItemList.addAll(dao.query(builder.prepare()));
                } catch (SQLException e) {
                    // The checked SQLException is rethrown unchecked because the getter's
                    // signature declares none.
                    throw new IllegalStateException(e);
                }
            }
        }
        return contactItemList;
    }

    public void setContactItemList(OrmCollection<OrmContactInformation> contactItemList) {
        // Replaces the cache without calling notifyFieldChanged, since the list is not a column;
        // passing null makes the next getter call query again.
        this.contactItemList = contactItemList;
    }

    /** Whether the partner is one of the catalog's predefined elements. */
    public boolean isPredefined() {
        return getPredefinedName() != null;
    }

    @Override
    public String getCanonicalName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_partner);
    }

    @Override
    public String getCanonicalPluralName() {
        return ElderenPlatform.instance().getContext().getString(R.string.catalog_partner_plural);
    }
}
