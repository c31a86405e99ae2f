package com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * The registry lets a JAXBContext built for this package find every model class. Each create
 * method returns a fresh instance with all fields unset.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * An empty namespace URI matches the unqualified element names used throughout this model.
     * These names must equal the XmlElementDecl names below.
     */
    private final static QName _License_QNAME = new QName("", "license");
    private final static QName _BundleId_QNAME = new QName("", "bundleId");
    private final static QName _Version_QNAME = new QName("", "version");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link FieldGroup }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FieldGroup createFieldGroup() {
        // Several model classes share names with java.lang types (String, Integer, Float,
        // Boolean). Return types are written fully qualified throughout so they do not resolve to
        // the JDK classes.
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FieldGroup();
    }

    /**
     * Create an instance of {@link Options }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Options createOptions() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Options();
    }

    /**
     * Create an instance of {@link FloatConstraintType }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType createFloatConstraintType() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType();
    }

    /**
     * Create an instance of {@link IntegerConstraintType }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerConstraintType createIntegerConstraintType() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerConstraintType();
    }

    /**
     * Create an instance of {@link StringConstraintType }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringConstraintType createStringConstraintType() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringConstraintType();
    }

    /**
     * Create an instance of {@link FloatArrayConstraintType }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayConstraintType createFloatArrayConstraintType() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayConstraintType();
    }

    /**
     * Create an instance of {@link Date }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Date createDate() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Date();
    }

    /**
     * Create an instance of {@link DateValueType }
     * 
     */
    public DateValueType createDateValueType() {
        return new DateValueType();
    }

    /**
     * Create an instance of {@link DateConstraintType }
     * 
     */
    public DateConstraintType createDateConstraintType() {
        return new DateConstraintType();
    }

    /**
     * Create an instance of {@link FloatArray }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArray createFloatArray() {
        // FloatArray starts with no constraint and no default, so code reading a fresh instance
        // sees null for both.
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArray();
    }

    /**
     * Create an instance of {@link FloatArrayValueType }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayValueType createFloatArrayValueType() {
        return new FloatArrayValueType();
    }

    /**
     * Create an instance of {@link String }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.String createString() {
        // This returns the model String type, not java.lang.String. The same holds for
        // createInteger, createFloat and createBoolean.
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.String();
    }

    /**
     * Create an instance of {@link StringValueType }
     * 
     */
    public StringValueType createStringValueType() {
        return new StringValueType();
    }

    /**
     * Create an instance of {@link Description }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Description createDescription() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Description();
    }

    /**
     * Create an instance of {@link Language }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Language createLanguage() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Language();
    }

    /**
     * Create an instance of {@link Integer }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Integer createInteger() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Integer();
    }

    /**
     * Create an instance of {@link IntegerValueType }
     * 
     */
    public IntegerValueType createIntegerValueType() {
        return new IntegerValueType();
    }

    /**
     * Create an instance of {@link FieldGroup.Name }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FieldGroup.Name createFieldGroupName() {
        // Factory methods for nested classes join the outer and inner names, so FieldGroup.Name is
        // built by createFieldGroupName.
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FieldGroup.Name();
    }

    /**
     * Create an instance of {@link Field }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Field createField() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Field();
    }

    /**
     * Create an instance of {@link Label }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Label createLabel() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Label();
    }

    /**
     * Create an instance of {@link Options.Option }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Options.Option createOptionsOption() {
        // The new Option has a null value and null selected, even though the schema requires
        // value. Its language list appears on first access.
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Options.Option();
    }

    /**
     * Create an instance of {@link Float }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Float createFloat() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Float();
    }

    /**
     * Create an instance of {@link FloatValueType }
     * 
     */
    public FloatValueType createFloatValueType() {
        return new FloatValueType();
    }

    /**
     * Create an instance of {@link Presentation }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Presentation createPresentation() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Presentation();
    }

    /**
     * Create an instance of {@link IntegerArray }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerArray createIntegerArray() {
        // IntegerArray and its constraint come from separate factories, and the array is not given
        // a constraint by default.
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerArray();
    }

    /**
     * Create an instance of {@link IntegerArrayValueType }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerArrayValueType createIntegerArrayValueType() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerArrayValueType();
    }

    /**
     * Create an instance of {@link Boolean }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Boolean createBoolean() {
        // This builds the model Boolean with keyName, defaultValue and constraint all null.
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Boolean();
    }

    /**
     * Create an instance of {@link BooleanValueType }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanValueType createBooleanValueType() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanValueType();
    }

    /**
     * Create an instance of {@link BooleanConstraintType }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanConstraintType createBooleanConstraintType() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.BooleanConstraintType();
    }

    /**
     * Create an instance of {@link UserVariable }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.UserVariable createUserVariable() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.UserVariable();
    }

    /**
     * Create an instance of {@link Dict }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Dict createDict() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.Dict();
    }

    /**
     * Create an instance of {@link StringArray }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringArray createStringArray() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringArray();
    }

    /**
     * Create an instance of {@link StringArrayValueType }
     * 
     */
    public StringArrayValueType createStringArrayValueType() {
        return new StringArrayValueType();
    }

    /**
     * Create an instance of {@link ManagedAppConfiguration }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.ManagedAppConfiguration createManagedAppConfiguration() {
        // The root comes back with version 0 and with bundleId and dict null. Callers must set
        // these before the output carries them.
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.ManagedAppConfiguration();
    }

    /**
     * Create an instance of {@link DeviceVariable }
     * 
     */
    public DeviceVariable createDeviceVariable() {
        return new DeviceVariable();
    }

    /**
     * Create an instance of {@link FloatConstraintType.Values }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType.Values createFloatConstraintTypeValues() {
        // Each constraint type's nested Values has its own factory. The constraint's constructor
        // does not create it, so getValues stays null until it is set.
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatConstraintType.Values();
    }

    /**
     * Create an instance of {@link IntegerConstraintType.Values }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerConstraintType.Values createIntegerConstraintTypeValues() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.IntegerConstraintType.Values();
    }

    /**
     * Create an instance of {@link StringConstraintType.Values }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringConstraintType.Values createStringConstraintTypeValues() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.StringConstraintType.Values();
    }

    /**
     * Create an instance of {@link FloatArrayConstraintType.Values }
     * 
     */
    public com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayConstraintType.Values createFloatArrayConstraintTypeValues() {
        return new com.me.mdm.server.apps.config.model.managedappconfigurationschemamodel.FloatArrayConstraintType.Values();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Object }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "license")
    public JAXBElement<Object> createLicense(Object value) {
        // This wraps the value under the global license element, and the null scope marks a global
        // declaration. A null value makes the JAXBElement report nil.
        return new JAXBElement<Object>(_License_QNAME, Object.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link java.lang.String }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "bundleId")
    public JAXBElement<java.lang.String> createBundleId(java.lang.String value) {
        // This is used when bundleId must stand alone as an element rather than as a field of
        // ManagedAppConfiguration.
        return new JAXBElement<java.lang.String>(_BundleId_QNAME, java.lang.String.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link java.lang.Integer }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "version")
    public JAXBElement<java.lang.Integer> createVersion(java.lang.Integer value) {
        // This takes a boxed Integer, so a null version can be wrapped here, unlike the int field
        // on ManagedAppConfiguration.
        return new JAXBElement<java.lang.Integer>(_Version_QNAME, java.lang.Integer.class, null, value);
    }

}
