-- Repository schema (HSQLDB). hofStartup runs this script, statement by statement, when the
-- repository has no tables yet. A statement ends with a line ending in ";".
-- Columns: every column the SQL of the code uses; types from the beans that carry them.

-- Row locks, not table locks: the processes often write on a second connection while their own
-- transaction is open (a table lock would hold the second connection for good).
SET DATABASE TRANSACTION CONTROL MVCC;

CREATE TABLE AccessClassList (
	IpOrg INTEGER,
	RoleCode VARCHAR(100),
	ACLSeqNbr INTEGER,
	FunctionName VARCHAR(100),
	AccessLevelCode VARCHAR(50),
	SortOrder INTEGER
);

CREATE TABLE AccessGroup (
	AccessGroupId INTEGER,
	IpOrg INTEGER,
	ShortDescription LONGVARCHAR,
	LongDescription LONGVARCHAR,
	GroupTypeCode VARCHAR(50),
	StatusCode VARCHAR(50),
	IpManager INTEGER,
	PublicGroupFlag BOOLEAN,
	SubscribeFlag BOOLEAN,
	InternalReferenceId VARCHAR(255)
);

CREATE TABLE AccessGroupFlat (
	AccessGroupId INTEGER,
	IpPerson INTEGER
);

CREATE TABLE AccessGroupMembers (
	AccessGroupId INTEGER,
	SubjectTypeCode VARCHAR(50),
	SubjectId INTEGER,
	SubjectCode VARCHAR(255),
	ExcludeFlag BOOLEAN,
	StartDate DATE,
	EndDate DATE,
	InternalReferenceId VARCHAR(255)
);

CREATE TABLE AccessLevel (
	EntityTypeCode VARCHAR(50),
	EntityId INTEGER,
	AccessSubjectCode VARCHAR(50),
	AccessGroupId INTEGER,
	AccessLevelCode VARCHAR(50)
);

CREATE TABLE ActiveSession (
	SessionId VARCHAR(500),
	SessionTypeCode VARCHAR(50),
	SessionCode VARCHAR(50),
	SessionData LONGVARCHAR,
	CheckSum VARCHAR(255),
	EntityTypeCode VARCHAR(50),
	EntityId INTEGER,
	OrganisationId INTEGER,
	Host VARCHAR(255),
	CreationTime TIMESTAMP,
	DeletionTime TIMESTAMP,
	DeletionCode VARCHAR(50)
);

CREATE TABLE AnalyticalFunctionPrompt (
	ReportId INTEGER,
	ReportFieldId INTEGER,
	ReportFieldTemplateId INTEGER,
	ParameterKey VARCHAR(255),
	InternalReportFilterId INTEGER,
	InternalReportFieldTemplateId INTEGER
);

CREATE TABLE BinaryClassGroup (
	BinaryId INTEGER,
	BinaryUUID VARCHAR(64),
	BinaryGroupName VARCHAR(255),
	BinaryGroupDescription LONGVARCHAR,
	BinaryGroupStatus VARCHAR(32),
	BinaryGroupTypeCode VARCHAR(32),
	IpCreator INTEGER,
	IpOwner INTEGER,
	OwnerTypeCode VARCHAR(32)
);

CREATE TABLE BinaryClassGroupItem (
	MemberItemId INTEGER,
	BinaryMemberId INTEGER,
	BinaryId INTEGER,
	ItemClassName VARCHAR(1000),
	ItemInterfaceName VARCHAR(1000),
	MemberItemStatus VARCHAR(32),
	MemberItemType VARCHAR(32),
	MemberItemUUID VARCHAR(64)
);

CREATE TABLE BinaryClassGroupMember (
	BinaryMemberId INTEGER,
	BinaryId INTEGER,
	BinaryMemberUUID VARCHAR(64),
	DocumentId INTEGER,
	FileMimeType VARCHAR(255),
	FileName VARCHAR(255),
	FileSize INTEGER,
	FileTypeCode VARCHAR(32)
);

CREATE TABLE CachedFilter (
	AccessFilterCode VARCHAR(255),
	CachedFilterId INTEGER,
	CachedFilterTypeCode VARCHAR(255),
	CacheTime TIMESTAMP,
	FilterId INTEGER,
	FilterIndex INTEGER,
	ParentIndex INTEGER,
	ReportId INTEGER,
	SourceId INTEGER,
	TextId INTEGER
);

CREATE TABLE CachedFilterValue (
	CachedFilterId INTEGER,
	CachedFilterRowId INTEGER,
	CachedValue LONGVARCHAR,
	FilterIndex INTEGER,
	ParentFilterRowId INTEGER
);

CREATE TABLE Chart (
	ChartId INTEGER,
	ChartOrder INTEGER,
	ChartType VARCHAR(255),
	LocationOrder INTEGER,
	ReportId INTEGER
);

CREATE TABLE ChartAnalyticField (
	ChartAnalyticFieldUUID VARCHAR(36),
	FieldId INTEGER,
	FunctionType VARCHAR(255),
	TrendType VARCHAR(255)
);

CREATE TABLE ChartField (
	ChartAnalyticFieldUUID VARCHAR(36),
	ChartFieldId INTEGER,
	ChartId INTEGER,
	FieldId INTEGER,
	GeoPackAliasUUID VARCHAR(36),
	GeoPackDemographicUUID VARCHAR(36),
	Location VARCHAR(255),
	LocationOrder INTEGER,
	ReportId INTEGER
);

CREATE TABLE Configuration (
	IpOrg INTEGER,
	ConfigTypeCode VARCHAR(50),
	ConfigCode VARCHAR(100),
	ConfigData LONGVARCHAR
);

CREATE TABLE ContentManagement (
	ContentManagementId INTEGER,
	IpOrg INTEGER,
	ContentTypeCode VARCHAR(255),
	ContentCode VARCHAR(255),
	ContentEntityCode VARCHAR(50),
	ContentUUID VARCHAR(64),
	StatusCode VARCHAR(50),
	LoginAccessCode VARCHAR(50),
	AccessLevelCode VARCHAR(50),
	ApprovalFlag BOOLEAN,
	ExpertTypeCode VARCHAR(50),
	ExpertId INTEGER,
	VersionHistoryRequiredFlag BOOLEAN,
	MaxSize INTEGER,
	MaxDisplayCount INTEGER,
	DeletePeriodUnit INTEGER,
	DeletePeriodUnitCode VARCHAR(50)
);

CREATE TABLE ContentTag (
	IpOrg INTEGER,
	EntityTypeCode VARCHAR(50),
	EntityId INTEGER,
	TagCode VARCHAR(255)
);

CREATE TABLE DecisionResponse (
	EntityId INTEGER,
	EntityTypeCode VARCHAR(255),
	IpResponder INTEGER,
	ResponseCode VARCHAR(255),
	ResponseDate TIMESTAMP,
	ResponseNbr INTEGER,
	ResponseText LONGVARCHAR,
	ResponseType VARCHAR(255),
	StatusCode VARCHAR(255)
);

CREATE TABLE DiscussionGroup (
	AccessCode VARCHAR(255),
	CreationTimestamp TIMESTAMP,
	DefaultLayoutCode VARCHAR(255),
	DueDate DATE,
	GroupDescription LONGVARCHAR,
	GroupId INTEGER,
	GroupName VARCHAR(255),
	GroupUUID VARCHAR(36),
	HitCount INTEGER,
	IpCreator INTEGER,
	IpLastModifier INTEGER,
	IpOrg INTEGER,
	LastModifiedTimestamp TIMESTAMP,
	ProjectStatusCode VARCHAR(255),
	PublishTimestamp TIMESTAMP,
	StatusCode VARCHAR(255),
	ThumbnailImageId INTEGER
);

CREATE TABLE DiscussionList (
	Colour VARCHAR(255),
	Description LONGVARCHAR,
	DiscussionGroupId INTEGER,
	DiscussionListId INTEGER,
	Name VARCHAR(255),
	SortOrder INTEGER
);

CREATE TABLE DiscussionListItem (
	DiscussionListId INTEGER,
	ItemId VARCHAR(255),
	SortOrder INTEGER
);

CREATE TABLE DocumentData (
	DocumentId INTEGER,
	RevisionId INTEGER,
	DataSeqNbr INTEGER,
	DataChunk LONGVARCHAR
);

CREATE TABLE DocumentItem (
	DocumentId INTEGER,
	IpOrg INTEGER,
	DocumentCode VARCHAR(255),
	DocumentKey VARCHAR(255),
	DocumentTypeCode VARCHAR(100),
	MediaTypeCode VARCHAR(100),
	StatusCode VARCHAR(50),
	LocationCode VARCHAR(50),
	ShortDescription LONGVARCHAR,
	Description LONGVARCHAR,
	Comments LONGVARCHAR,
	SubjectTypeCode VARCHAR(50),
	SubjectId INTEGER,
	SubjectAccessCode VARCHAR(50),
	IpCreator INTEGER,
	IpLastReviewer INTEGER
);

CREATE TABLE DocumentRevision (
	DocumentId INTEGER,
	RevisionId INTEGER,
	FileName VARCHAR(1000),
	FileExtention VARCHAR(50),
	ModifyTypeCode VARCHAR(50),
	RevisionStatusCode VARCHAR(50),
	PublishFlag BOOLEAN,
	Comments LONGVARCHAR,
	IpLastModifier INTEGER
);

CREATE TABLE Event (
	EventId INTEGER,
	EventTypeCode VARCHAR(50),
	EventCode VARCHAR(50),
	IpSource INTEGER,
	ReferenceID INTEGER,
	UnitId INTEGER,
	SessionId VARCHAR(255),
	ContentId INTEGER,
	EventData LONGVARCHAR,
	GMTDateTime DECIMAL(14,0),
	GMTTimestamp TIMESTAMP,
	EventDate DATE
);

CREATE TABLE EventArchive (
	EventId INTEGER,
	EventTypeCode VARCHAR(50),
	EventCode VARCHAR(50),
	IpSource INTEGER,
	ReferenceID INTEGER,
	UnitId INTEGER,
	SessionId VARCHAR(255),
	ContentId INTEGER,
	EventData LONGVARCHAR,
	GMTDateTime DECIMAL(14,0),
	GMTTimestamp TIMESTAMP,
	EventDate DATE
);

CREATE TABLE GeoPack (
	LoadTimestamp TIMESTAMP,
	PackDescription LONGVARCHAR,
	PackName VARCHAR(255),
	PackUUID VARCHAR(36),
	ReleaseTimestamp TIMESTAMP
);

CREATE TABLE GeoPackDemographic (
	AggregationType VARCHAR(255),
	DemographicDefaultName VARCHAR(255),
	DemographicType VARCHAR(255),
	PackDemographicUUID VARCHAR(36),
	PackUUID VARCHAR(36)
);

CREATE TABLE GeoPackDemographicTranslation (
	LanguageCode VARCHAR(255),
	PackDemographicUUID VARCHAR(36),
	TranslatedText LONGVARCHAR
);

CREATE TABLE GeoPackDemographicValue (
	PackDemographicUUID VARCHAR(36),
	PackLevelEntityUUID VARCHAR(36),
	Value LONGVARCHAR,
	PackLevelEntityId VARCHAR(255)
);

CREATE TABLE GeoPackEntityAlias (
	AliasName VARCHAR(255),
	AliasUUID VARCHAR(36),
	DisplayDefault BOOLEAN,
	PackLevelUUID VARCHAR(36)
);

CREATE TABLE GeoPackFieldHierarchy (
	AliasUUID VARCHAR(36),
	Code VARCHAR(255),
	GeoPackFieldHierarchyUUID VARCHAR(36),
	GeoPackFieldRelationshipUUID VARCHAR(36),
	HierarchyLevel INTEGER,
	HierarchyParentUUID VARCHAR(36)
);

CREATE TABLE GeoPackFieldRelationship (
	AliasUUID VARCHAR(36),
	FieldUUID VARCHAR(36),
	GeoPackFieldRelationshipUUID VARCHAR(36),
	HierarchyLinkageType VARCHAR(255),
	PackLevelUUID VARCHAR(36),
	PackUUID VARCHAR(36)
);

CREATE TABLE GeoPackLevel (
	GeoLevel INTEGER,
	LevelName VARCHAR(255),
	Mandatory BOOLEAN,
	PackLevelUUID VARCHAR(36),
	PackUUID VARCHAR(36)
);

CREATE TABLE GeoPackLevelEntity (
	PackLevelEntityUUID VARCHAR(36),
	PackLevelUUID VARCHAR(36),
	ParentPackLevelEntityUUID VARCHAR(36)
);

CREATE TABLE GeoPackLevelEntityAliasCode (
	AliasCode VARCHAR(255),
	AliasCodeUUID VARCHAR(36),
	AliasUUID VARCHAR(36),
	PackLevelEntityUUID VARCHAR(36)
);

CREATE TABLE GeoPackLevelEntityGeometry (
	centroid LONGVARCHAR,
	GeoPackLevelGeometryUUID VARCHAR(36),
	PackLevelEntityUUID VARCHAR(36),
	PackLevelUUID VARCHAR(36),
	Polygon BLOB
);

CREATE TABLE IpClass (
	IpClassId INTEGER,
	IpId INTEGER,
	EmailLeft VARCHAR(255),
	EmailRight VARCHAR(255),
	Password VARCHAR(255),
	CRC VARCHAR(50),
	StartDate DATE,
	EndDate DATE,
	PasswordAccessAttempts INTEGER,
	PasswordExpired BOOLEAN
);

CREATE TABLE IpContact (
	IpId INTEGER,
	ContactTypeCode VARCHAR(50),
	ContactFormatCode VARCHAR(50),
	ContactCode VARCHAR(50),
	EmailAddress VARCHAR(255),
	PreferredContact BOOLEAN
);

CREATE TABLE IpRltshp (
	IpRltshpId INTEGER,
	IpParent INTEGER,
	IpChild INTEGER,
	RltshpTypeCode VARCHAR(50),
	RltshpLevelCode VARCHAR(50),
	StartDate DATE,
	EndDate DATE,
	EndReasonCode VARCHAR(50),
	PrivacyLevelCode VARCHAR(50),
	InternalReferenceId VARCHAR(255)
);

CREATE TABLE Organisation (
	IpOrg INTEGER,
	OrgName VARCHAR(255),
	TradingName VARCHAR(255),
	OrgTypeCode VARCHAR(50),
	MemberTypeCode VARCHAR(50),
	AuthorisationTypeCode VARCHAR(50),
	LocalTimeZoneCode VARCHAR(100),
	Soundex VARCHAR(255)
);

CREATE TABLE OrgFunction (
	IpOrg INTEGER,
	FunctionCode VARCHAR(100),
	FunctionTypeCode VARCHAR(50),
	MenuFlag BOOLEAN
);

CREATE TABLE OrgReferenceCode (
	IpOrg INTEGER,
	RefTypeCode VARCHAR(100),
	RefVersion VARCHAR(50),
	RefCode VARCHAR(255),
	ScreenSortOrder INTEGER,
	RefLowValue DECIMAL(20,6),
	RefHighValue DECIMAL(20,6),
	Colour VARCHAR(50),
	ImageId INTEGER
);

CREATE TABLE OrgReferenceCodeDesc (
	IpOrg INTEGER,
	RefTypeCode VARCHAR(100),
	RefVersion VARCHAR(50),
	LanguageCode VARCHAR(20),
	RefCode VARCHAR(255),
	ShortDescription LONGVARCHAR,
	LongDescription LONGVARCHAR,
	ScreenSortOrder INTEGER
);

CREATE TABLE OrgReferenceCodeRltshp (
	IpOrg INTEGER,
	RefRltshpTypeCode VARCHAR(50),
	ParentRefTypeCode VARCHAR(100),
	ParentRefCode VARCHAR(255),
	ChildRefTypeCode VARCHAR(100),
	ChildRefCode VARCHAR(255)
);

CREATE TABLE OrgRole (
	IpOrg INTEGER,
	RoleCode VARCHAR(100),
	IpOwner INTEGER,
	DefaultFlag BOOLEAN,
	GuestFlag BOOLEAN,
	MandatoryFlag BOOLEAN
);

CREATE TABLE OrgRoleAction (
	IpOrg INTEGER,
	RoleCode VARCHAR(100),
	ActionTypeCode VARCHAR(50),
	ActionCode VARCHAR(255),
	AccessId INTEGER
);

CREATE TABLE Person (
	IpPerson INTEGER,
	FirstName VARCHAR(255),
	MiddleInitial VARCHAR(50),
	LastName VARCHAR(255),
	FullName VARCHAR(500),
	PreferredName VARCHAR(255),
	SalutationCode VARCHAR(50),
	Soundex VARCHAR(500),
	Status VARCHAR(50),
	LocalTimeZoneCode VARCHAR(100),
	PreferredLanguageCode VARCHAR(50),
	PreferredContactMethodCode VARCHAR(50),
	PrivacyLevelCode VARCHAR(50),
	ExposureLevelCode VARCHAR(50),
	PrivateKeyId VARCHAR(255)
);

CREATE TABLE PersonConfiguration (
	IpPerson INTEGER,
	ConfigTypeCode VARCHAR(50),
	ConfigCode VARCHAR(100),
	ConfigData LONGVARCHAR
);

CREATE TABLE PersonFavourite (
	IpPerson INTEGER,
	ContentTypeCode VARCHAR(50),
	ContentId INTEGER,
	FavouriteTypeCode VARCHAR(50),
	SequenceNumber INTEGER,
	CreateByCode VARCHAR(50),
	CreatorId INTEGER,
	InstanceId INTEGER,
	TextEntityId INTEGER,
	PortletStatusCode VARCHAR(50),
	WidthCode VARCHAR(50),
	StartDate DATE,
	StartTimestamp TIMESTAMP,
	LastAccessDate DATE
);

CREATE TABLE ReferenceCode (
	RefTypeCode VARCHAR(100),
	RefCode VARCHAR(255),
	ScreenSortOrder INTEGER
);

CREATE TABLE ReferenceCodeDesc (
	RefTypeCode VARCHAR(100),
	RefCode VARCHAR(255),
	LanguageCode VARCHAR(20),
	ShortDescription LONGVARCHAR,
	LongDescription LONGVARCHAR,
	ScreenSortOrder INTEGER
);

CREATE TABLE ReferenceCodeRltshp (
	RefRltshpTypeCode VARCHAR(50),
	ParentRefTypeCode VARCHAR(100),
	ParentRefCode VARCHAR(255),
	ChildRefTypeCode VARCHAR(100),
	ChildRefCode VARCHAR(255)
);

CREATE TABLE Report (
	IpOrg INTEGER,
	IpRequestor INTEGER,
	ReportCodexChunks INTEGER,
	ReportCodexCode VARCHAR(255),
	ReportCodexFileSize INTEGER,
	ReportContentCode VARCHAR(255),
	ReportDate DATE,
	ReportFile VARCHAR(255),
	ReportFileSize INTEGER,
	ReportFolderPath VARCHAR(255),
	ReportFullPath VARCHAR(255),
	ReportGMTDateTime DECIMAL(20,6),
	ReportId INTEGER,
	ReportSourceCode VARCHAR(255),
	ReportTime INTEGER,
	TokenId INTEGER
);

CREATE TABLE ReportAlert (
	AlertDescription LONGVARCHAR,
	AlertId INTEGER,
	AlertType VARCHAR(255),
	ColourCode VARCHAR(255),
	DisplayType VARCHAR(255),
	FieldId INTEGER,
	FormatCode VARCHAR(255),
	ReportId INTEGER,
	SortOrder INTEGER,
	ValueTypeCode VARCHAR(255)
);

CREATE TABLE ReportAssociate (
	AssociationId INTEGER,
	BroadcastId INTEGER,
	ChildReportId INTEGER,
	HyperlinkFieldId INTEGER,
	ParentReportId INTEGER,
	PlacementCode VARCHAR(255),
	ReportGroupId INTEGER,
	RltshpTypeCode VARCHAR(255),
	SortOrder INTEGER
);

CREATE TABLE ReportAssociateField (
	AssociationId INTEGER,
	ChildFilterId INTEGER,
	HierarchyLevel INTEGER,
	ParentFieldId INTEGER,
	SQLWhereClause LONGVARCHAR
);

CREATE TABLE ReportBroadcast (
	BodyText LONGVARCHAR,
	BroadcastCode VARCHAR(255),
	BroadcastId INTEGER,
	BroadcastTypeCode VARCHAR(255),
	DataFilterId INTEGER,
	DateFieldId INTEGER,
	DeliveryRuleTypeCode VARCHAR(255),
	DeliverySQL LONGVARCHAR,
	EndDate DATE,
	Filename VARCHAR(255),
	FilterCode VARCHAR(255),
	FilterSourceCode VARCHAR(255),
	IpLastModifier INTEGER,
	IpStatusNotify INTEGER,
	LastModifiedDate DATE,
	LastModifiedGMTDateTime DECIMAL(20,6),
	LastModifiedTime INTEGER,
	Password VARCHAR(255),
	PriorityCode VARCHAR(255),
	RecipientFieldId INTEGER,
	RecipientSourceCode VARCHAR(255),
	ReportId INTEGER,
	RequestTypeCode VARCHAR(255),
	ServerAddress VARCHAR(255),
	ServerDirectory VARCHAR(255),
	StartDate DATE,
	StartTimestamp TIMESTAMP,
	StatusNotificationCode VARCHAR(255),
	SubjectLine VARCHAR(255),
	UserName VARCHAR(255)
);

CREATE TABLE ReportBroadcastRecipient (
	BroadcastId INTEGER,
	CreationDate DATE,
	CreationGMTDateTime DECIMAL(20,6),
	CreationTime INTEGER,
	EmailAddress VARCHAR(255),
	RecipientId INTEGER,
	RecipientTypeCode VARCHAR(255),
	SubscriptionCode VARCHAR(255)
);

CREATE TABLE ReportBroadcastResult (
	BroadcastId INTEGER,
	BroadcastRunUUID VARCHAR(36),
	BroadcastSuccess BOOLEAN,
	BroadcastTimestamp TIMESTAMP,
	Description LONGVARCHAR,
	EmailAddress VARCHAR(255),
	RecipientId INTEGER,
	RecipientTypeCode VARCHAR(255),
	RecipientURL VARCHAR(255),
	ReportId INTEGER,
	ResultCode VARCHAR(255)
);

CREATE TABLE ReportConstraint (
	ConstraintEntityCode VARCHAR(255),
	ConstraintEntityId INTEGER,
	ConstraintEntityTypeCode VARCHAR(255),
	ConstraintRequired VARCHAR(255),
	ConstraintTypeCode VARCHAR(255),
	RelatedEntityCode VARCHAR(255),
	RelatedEntityId INTEGER,
	RelatedEntityTypeCode VARCHAR(255),
	ViewId INTEGER
);

CREATE TABLE ReportData (
	DataChunk LONGVARCHAR,
	DataSeqNbr INTEGER,
	ReportId INTEGER
);

CREATE TABLE ReportField (
	ReportId INTEGER,
	FieldId INTEGER,
	ColumnHeading VARCHAR(2000),
	SortOrder INTEGER,
	BreakOrder INTEGER,
	GroupFunctionCode VARCHAR(50),
	ChartAxisOrder INTEGER,
	ChartAxisCode VARCHAR(50),
	ClientViewFlag BOOLEAN,
	OutputLocationCode VARCHAR(50),
	FieldTypeCode VARCHAR(50),
	HideFlag BOOLEAN,
	RankCode VARCHAR(50),
	MaxDrillLevel INTEGER,
	TrendCode VARCHAR(50),
	FieldTemplateId INTEGER,
	CustomDataType VARCHAR(1000),
	ConvertedDataType VARCHAR(50),
	GeoPackDemographicUUID VARCHAR(64),
	GeoPackAliasUUID VARCHAR(64)
);

CREATE TABLE ReportFieldConverter (
	ClassName VARCHAR(255),
	ConverterTypeCode VARCHAR(255),
	EntityId INTEGER,
	EntityTypeCode VARCHAR(255),
	ReportId INTEGER,
	SequenceNumber INTEGER,
	ViewId INTEGER
);

CREATE TABLE ReportFieldParameter (
	ClassName VARCHAR(255),
	EntityId INTEGER,
	EntityTypeCode VARCHAR(255),
	ParameterKey VARCHAR(255),
	ParameterValue LONGVARCHAR,
	ReportId INTEGER,
	UserVisible BOOLEAN,
	ViewId INTEGER
);

CREATE TABLE ReportFieldTemplate (
	AccessCode VARCHAR(255),
	AccessFilterCode VARCHAR(255),
	AssociatedFieldId INTEGER,
	AssociatedReportId INTEGER,
	CalculationPermitted BOOLEAN,
	ChildFieldTemplateId INTEGER,
	ColumnName VARCHAR(255),
	ConvertedDataType VARCHAR(255),
	CustomDataType VARCHAR(255),
	DataTypeCode VARCHAR(255),
	DecimalCount INTEGER,
	DefaultGroupFunctionCode VARCHAR(255),
	DisplayPermitted BOOLEAN,
	DrillAnywherePermitted BOOLEAN,
	FieldColour VARCHAR(255),
	FieldTemplateId INTEGER,
	FieldTypeCode VARCHAR(255),
	FieldUUID VARCHAR(36),
	FilterTextSuggestions VARCHAR(255),
	FilterValueCase VARCHAR(255),
	FormatCode VARCHAR(255),
	GeoPackFieldRelationshipUUID VARCHAR(36),
	GroupCode VARCHAR(255),
	GroupingPermitted BOOLEAN,
	HierarchyLevel INTEGER,
	Indexed BOOLEAN,
	LongDescription LONGVARCHAR,
	ModifiedDate DECIMAL(20,6),
	OriginalFieldTemplateId INTEGER,
	RefRltshpTypeCode VARCHAR(255),
	RefTypeCode VARCHAR(255),
	ReportSymbol VARCHAR(255),
	RestrictBySourceFilter BOOLEAN,
	ShortDescription LONGVARCHAR,
	SortOrder INTEGER,
	SortPermitted BOOLEAN,
	SQLClause LONGVARCHAR,
	StatusCode VARCHAR(255),
	SubViewFieldTemplateId INTEGER,
	SubViewId INTEGER,
	TrendCode VARCHAR(255),
	ValidationFunctionName VARCHAR(255),
	ViewId INTEGER
);

CREATE TABLE ReportFilter (
	AlertId INTEGER,
	BracketsAfter INTEGER,
	BracketsBefore INTEGER,
	BroadcastId INTEGER,
	CacheDocumentId INTEGER,
	ColumnOperator VARCHAR(255),
	CompareFieldId INTEGER,
	CompareTemplateId INTEGER,
	DeliveryFilterCode VARCHAR(255),
	EditableFlag BOOLEAN,
	FieldId INTEGER,
	FieldTemplateId INTEGER,
	FilterAlertCode VARCHAR(255),
	FilterId INTEGER,
	FilterUUID VARCHAR(36),
	GroupDescription LONGVARCHAR,
	OperatorColumnName VARCHAR(255),
	ReportId INTEGER,
	SortOrder INTEGER,
	ValueDataOne VARCHAR(255),
	ValueDataTwo VARCHAR(255),
	ValueUnitCode VARCHAR(255),
	ViewLevelCachedFilterGroupId INTEGER,
	WhereClauseOperator VARCHAR(255)
);

CREATE TABLE ReportFormat (
	AxisCode VARCHAR(255),
	ChartId INTEGER,
	Description LONGVARCHAR,
	EntityCode VARCHAR(255),
	EntityId INTEGER,
	FieldId INTEGER,
	FormatCode VARCHAR(255),
	FormatTypeCode VARCHAR(255),
	FormatValue INTEGER,
	ReportId INTEGER,
	SeriesId INTEGER
);

CREATE TABLE ReportGroup (
	AccessCode VARCHAR(255),
	AdhocEmailEnabled BOOLEAN,
	Audience VARCHAR(255),
	BroadcastSecurityCode VARCHAR(255),
	CategoryCode VARCHAR(255),
	EditSessionId VARCHAR(255),
	EndDate DATE,
	GroupId INTEGER,
	GroupTypeCode VARCHAR(255),
	HitCount INTEGER,
	IpCreator INTEGER,
	IpLastModifier INTEGER,
	IpOwner INTEGER,
	LanguageCode VARCHAR(255),
	LastModifiedGMTDateTime DECIMAL(20,6),
	LongDescription LONGVARCHAR,
	OwnerTypeCode VARCHAR(255),
	ParentGroupId INTEGER,
	PublishTimestamp TIMESTAMP,
	PublishUUID VARCHAR(36),
	ShortDescription LONGVARCHAR,
	StartDate DATE,
	StatusCode VARCHAR(255),
	StyleCode VARCHAR(255),
	SubCategoryCode VARCHAR(255),
	TranslationStatusCode VARCHAR(255),
	TranslationTimestamp TIMESTAMP
);

CREATE TABLE ReportGroupEntity (
	ColumnNumber INTEGER,
	EntityId INTEGER,
	EntityTypeCode VARCHAR(255),
	GroupId INTEGER,
	PortalHeight INTEGER,
	PortletStatusCode VARCHAR(255),
	RowNumber INTEGER,
	SequenceNumber INTEGER,
	StartDate DATE
);

CREATE TABLE ReportGroupFormat (
	ComponentId INTEGER,
	ComponentTypeCode VARCHAR(255),
	EntityId INTEGER,
	EntityTypeCode VARCHAR(255),
	FormatKey VARCHAR(255),
	FormatValue LONGVARCHAR,
	GroupId INTEGER
);

CREATE TABLE ReportGroupHelp (
	HelpId VARCHAR(255),
	HelpTypeCode VARCHAR(255),
	IpPerson INTEGER,
	ShownDate TIMESTAMP,
	Status VARCHAR(255),
	Version VARCHAR(255)
);

CREATE TABLE ReportHeader (
	AccessCode VARCHAR(255),
	AccessFilterCode VARCHAR(255),
	ActionFamilyCode VARCHAR(255),
	AdhocEmailEnabled BOOLEAN,
	ApprovalDate DATE,
	ApprovalGMTDateTime DECIMAL(20,6),
	ApprovalTime INTEGER,
	AverageRunTime INTEGER,
	BroadcastAccessCode VARCHAR(255),
	CategoryCode VARCHAR(255),
	ChartPlacementCode VARCHAR(255),
	ChartTypeCode VARCHAR(255),
	ColumnGrandTotalFlag BOOLEAN,
	DataOutputCode VARCHAR(255),
	DisplayMethodCode VARCHAR(255),
	DrillCode VARCHAR(255),
	ExecutionObjectName VARCHAR(255),
	ExternalAccessCode VARCHAR(255),
	ExternalSecurityCode VARCHAR(255),
	HitCount INTEGER,
	IpApprover INTEGER,
	IpCreator INTEGER,
	IpLastModifier INTEGER,
	IpOrg INTEGER,
	IpOwner INTEGER,
	LastModifiedDate DATE,
	LastModifiedGMTDateTime DECIMAL(20,6),
	LastModifiedTime INTEGER,
	MaxRowReturnedCount INTEGER,
	PageFooter LONGVARCHAR,
	PageHeader LONGVARCHAR,
	ParentReportId INTEGER,
	PublishDate DATE,
	PublishUUID VARCHAR(36),
	RefreshTime INTEGER,
	RelatedReportsFlag BOOLEAN,
	ReportChargeCode VARCHAR(255),
	ReportDescription LONGVARCHAR,
	ReportId INTEGER,
	ReportName VARCHAR(255),
	ReportStatusCode VARCHAR(255),
	ReportTemplateCode VARCHAR(255),
	RoleCode VARCHAR(255),
	RowGrandTotalFlag BOOLEAN,
	ScheduleTypeCode VARCHAR(255),
	SourceId INTEGER,
	SQLText LONGVARCHAR,
	SubCategoryCode VARCHAR(255),
	TimeDimensionCode VARCHAR(255),
	TranslationStatusCode VARCHAR(255),
	TranslationTimestamp TIMESTAMP,
	UpdateTypeCode VARCHAR(255),
	ViewId INTEGER,
	XMLDocumentId INTEGER
);

CREATE TABLE ReportImageData (
	ChunkId INTEGER,
	ImageData LONGVARCHAR,
	ImageId INTEGER
);

CREATE TABLE ReportImageItem (
	Filename VARCHAR(255),
	FilenameExtension VARCHAR(255),
	FileSize INTEGER,
	GeoBottomLeftLatitude DECIMAL(20,6),
	GeoBottomLeftLongtitude DECIMAL(20,6),
	GeoBottomRightLatitude DECIMAL(20,6),
	GeoBottomRightLongtitude DECIMAL(20,6),
	GeoDatumCode VARCHAR(255),
	GeoProjectionCode VARCHAR(255),
	GeoScaleCode VARCHAR(255),
	GeoScalePixels INTEGER,
	GeoTopLeftLatitude DECIMAL(20,6),
	GeoTopLeftLongtitude DECIMAL(20,6),
	GeoTopRightLatitude DECIMAL(20,6),
	GeoTopRightLongtitude DECIMAL(20,6),
	ImageCheckSum VARCHAR(255),
	ImageCodec VARCHAR(255),
	ImageDescription LONGVARCHAR,
	ImageHeight INTEGER,
	ImageId INTEGER,
	ImageMimeType VARCHAR(255),
	ImageName VARCHAR(255),
	ImageStatusCode VARCHAR(255),
	ImageTypeCode VARCHAR(255),
	ImageUUID VARCHAR(36),
	ImageWidth INTEGER,
	IpOrg INTEGER,
	LayerOrder INTEGER,
	MapDrillToRefTypeCode VARCHAR(255),
	MapRefCode VARCHAR(255),
	MapRefTypeCode VARCHAR(255),
	MapZoneRefTypeCode VARCHAR(255),
	ParentImageId INTEGER,
	StorageChunks INTEGER,
	StorageCodec VARCHAR(255),
	StorageSize INTEGER,
	ThumbnailId INTEGER,
	ThumbnailTypeCode VARCHAR(255),
	UploadDate TIMESTAMP
);

CREATE TABLE ReportImageMapZone (
	MapId INTEGER,
	VectorElementId INTEGER,
	VectorElementType VARCHAR(255),
	ZoneColourCode VARCHAR(255),
	ZoneDrillCode VARCHAR(255),
	ZoneDrillToMap INTEGER,
	ZoneId INTEGER,
	ZoneRefCode VARCHAR(255),
	ZoneRefTypeCode VARCHAR(255),
	ZoneType VARCHAR(255)
);

CREATE TABLE ReportInstance (
	ReportInstanceId INTEGER,
	ReportId INTEGER,
	IpCreator INTEGER,
	IpRequestor INTEGER,
	InstanceName VARCHAR(255),
	InstanceDescription LONGVARCHAR,
	AccessFilterString VARCHAR(4000),
	AlertCode VARCHAR(50),
	DocumentId INTEGER,
	PromptUsedFlag BOOLEAN,
	PublishUUID VARCHAR(100),
	ReportDate DATE,
	ReportTime INTEGER,
	ReportGMTDateTime DECIMAL(14,0),
	ReportDuration INTEGER,
	ReportStatusCode VARCHAR(50),
	ReportStatusText LONGVARCHAR,
	RequestTypeCode VARCHAR(50),
	RowsProcessed INTEGER,
	SQLText LONGVARCHAR,
	TrendCode VARCHAR(50)
);

CREATE TABLE ReportInstanceDrill (
	DrillToFieldTemplateId INTEGER,
	DrillValue LONGVARCHAR,
	FieldId INTEGER,
	FieldTemplateId INTEGER,
	InstanceId INTEGER
);

CREATE TABLE ReportInstanceFilter (
	FilterId INTEGER,
	InstanceId INTEGER,
	ValueDataOne VARCHAR(255),
	ValueDataTwo VARCHAR(255),
	ReportInstanceId INTEGER
);

CREATE TABLE ReportParameter (
	ChildParameterId INTEGER,
	ParameterKey VARCHAR(255),
	ParameterSeqNbr INTEGER,
	ReportInstanceId INTEGER,
	ReportParameterId INTEGER,
	ValueDataOne VARCHAR(255),
	ValueDataTwo VARCHAR(255)
);

CREATE TABLE ReportSourceFilter (
	InternalRefId VARCHAR(255),
	InternalRefType VARCHAR(255),
	IpPerson INTEGER,
	ReportTaskId INTEGER,
	SourceId INTEGER
);

CREATE TABLE ReportSummaryEntity (
	EntityId INTEGER,
	EntityTypeCode VARCHAR(255),
	ReportId INTEGER,
	SequenceNumber INTEGER
);

CREATE TABLE ReportSummaryFormat (
	EntityId INTEGER,
	FormatCode VARCHAR(255),
	FormatValue LONGVARCHAR
);

CREATE TABLE ReportTask (
	TaskId INTEGER,
	TaskType VARCHAR(50),
	RunType VARCHAR(50),
	RefreshCode VARCHAR(50),
	SubjectTypeCode VARCHAR(50),
	SubjectId INTEGER,
	TextId INTEGER,
	RequestorId INTEGER,
	StartDate DATE,
	EndDate DATE,
	StatusCode VARCHAR(50),
	PriorityCode VARCHAR(50),
	ShortDescription LONGVARCHAR,
	AllocateToId INTEGER
);

CREATE TABLE ReportTaskParameter (
	TaskId INTEGER,
	ParameterKey VARCHAR(255),
	ParameterValue LONGVARCHAR
);

CREATE TABLE ReportTemplate (
	ApproverId INTEGER,
	DefaultFlag BOOLEAN,
	Description LONGVARCHAR,
	IpOrg INTEGER,
	LastModifierId INTEGER,
	LevelCode VARCHAR(255),
	Name VARCHAR(255),
	OwnerId INTEGER,
	OwnerTypeCode VARCHAR(255),
	ReportTemplateId INTEGER
);

CREATE TABLE ReportTextLayout (
	ReportId INTEGER,
	TextChunk LONGVARCHAR,
	TextLayoutCode VARCHAR(255),
	TextSeqNbr INTEGER
);

CREATE TABLE ReportView (
	AccessCode VARCHAR(255),
	ApprovedDateTime DECIMAL(20,6),
	Audience VARCHAR(255),
	AutoRefresh BOOLEAN,
	BusinessDescription LONGVARCHAR,
	CategoryCode VARCHAR(255),
	ChangeDesc VARCHAR(255),
	CreationDate DATE,
	DefaultCachePeriod INTEGER,
	DefaultFilterCode VARCHAR(255),
	DisplayProperties LONGVARCHAR,
	FilterTextSuggestions BOOLEAN,
	ImpactTestCode VARCHAR(255),
	ImpactTestDateTime DECIMAL(20,6),
	IpApprover INTEGER,
	IpCreator INTEGER,
	IpLastModifier INTEGER,
	IpTester INTEGER,
	LastModifiedDate DATE,
	LastModifiedGMTDateTime DECIMAL(20,6),
	LastModifiedTime INTEGER,
	OriginalViewId INTEGER,
	ParentViewId INTEGER,
	PublishTimestamp TIMESTAMP,
	PublishUUID VARCHAR(36),
	QuerySequence INTEGER,
	QuerySequenceType VARCHAR(255),
	ResultBuildCode VARCHAR(255),
	ResultUpdateCode VARCHAR(255),
	SourceId INTEGER,
	SQLDocumentId INTEGER,
	SQLText LONGVARCHAR,
	TableSize INTEGER,
	TechnicalDescription LONGVARCHAR,
	TestSQLCode VARCHAR(255),
	TestSQLDateTime DECIMAL(20,6),
	TimeDimensionRequiredCode VARCHAR(255),
	TranslationStatusCode VARCHAR(255),
	TranslationTimestamp TIMESTAMP,
	VersionNumber INTEGER,
	ViewDescription LONGVARCHAR,
	ViewId INTEGER,
	ViewName VARCHAR(255),
	ViewRowLimit INTEGER,
	ViewStatusCode VARCHAR(255),
	ViewTypeCode VARCHAR(255)
);

CREATE TABLE ReportViewRltshp (
	BracketsAfter INTEGER,
	BracketsBefore INTEGER,
	CardinalityCode VARCHAR(255),
	ChildColumnName VARCHAR(255),
	ChildViewId INTEGER,
	ColumnOperator VARCHAR(255),
	OrderNumber INTEGER,
	ParentColumnName VARCHAR(255),
	ParentViewId INTEGER,
	RelationshipTypeCode VARCHAR(255),
	ReportViewRltshpId INTEGER,
	SQLClause LONGVARCHAR,
	ValueOne VARCHAR(255),
	ValueTwo VARCHAR(255),
	WhereClauseOperator VARCHAR(255)
);

CREATE TABLE ReportViewSource (
	AccessCode VARCHAR(255),
	AuthenticateTypeCode VARCHAR(255),
	CloseSessionCode VARCHAR(255),
	ConnectionDriver VARCHAR(255),
	ConnectionMethodCode VARCHAR(255),
	ConnectionRefreshTime INTEGER,
	ConnectionTimeOut INTEGER,
	ConnectionTypeCode VARCHAR(255),
	DatabasePath VARCHAR(255),
	DatabaseTypeCode VARCHAR(255),
	DatabaseURL VARCHAR(255),
	Host VARCHAR(255),
	InheritChildSourceFilters BOOLEAN,
	InternalReferenceId VARCHAR(255),
	IpOrg INTEGER,
	IpPerson INTEGER,
	JDBCLogFile VARCHAR(255),
	LocalTimezoneCode VARCHAR(255),
	LoggingLevelCode VARCHAR(255),
	MaxConnections INTEGER,
	MaxQueryTime INTEGER,
	MaxRowCount INTEGER,
	MinConnections INTEGER,
	Password VARCHAR(255),
	PlatFormTypeCode VARCHAR(255),
	Port VARCHAR(255),
	ProductionSourceId INTEGER,
	SchedulesPermitted INTEGER,
	SourceDescription LONGVARCHAR,
	SourceId INTEGER,
	SourceLogIndicator BOOLEAN,
	SourceName VARCHAR(255),
	SourcesCount INTEGER,
	UserName VARCHAR(255)
);

CREATE TABLE ReportViewSourceParameter (
	DocumentId INTEGER,
	ParameterIndex INTEGER,
	ParameterKey VARCHAR(255),
	ParameterTypeCode VARCHAR(255),
	ParameterValue LONGVARCHAR,
	SourceId INTEGER,
	UserVisible BOOLEAN
);

CREATE TABLE SequenceControl (
	SequenceName VARCHAR(50),
	NextValue INTEGER
);

CREATE TABLE Slide (
	CreationDate TIMESTAMP,
	Description LONGVARCHAR,
	EndDate TIMESTAMP,
	IpAuthor INTEGER,
	IpLastModifier INTEGER,
	ParentSlideId INTEGER,
	SectionId INTEGER,
	SlideId INTEGER,
	SlideOrder INTEGER,
	SlideTypeCode VARCHAR(255),
	SlideUUID VARCHAR(36),
	StatusCode VARCHAR(255),
	StoryboardId INTEGER,
	Title VARCHAR(255)
);

CREATE TABLE SlideComponent (
	ComponentId INTEGER,
	ComponentTypeCode VARCHAR(255),
	CreationDate TIMESTAMP,
	EndDate TIMESTAMP,
	SlideId INTEGER,
	StatusCode VARCHAR(255)
);

CREATE TABLE SlideProperty (
	CreationDate TIMESTAMP,
	EndDate TIMESTAMP,
	FormatKey VARCHAR(255),
	FormatLevelId INTEGER,
	FormatLevelType VARCHAR(255),
	FormatValue LONGVARCHAR,
	SlideId INTEGER,
	StatusCode VARCHAR(255),
	StoryboardId INTEGER
);

CREATE TABLE StaffMemberRole (
	IpEmployee INTEGER,
	IpEmployer INTEGER,
	IpAccessOrg INTEGER,
	RoleCode VARCHAR(100),
	StartDate DATE,
	EndDate DATE
);

CREATE TABLE Storyboard (
	CategoryCode VARCHAR(255),
	CreationDate TIMESTAMP,
	Description LONGVARCHAR,
	EndDate TIMESTAMP,
	HitCount INTEGER,
	IpAuthor INTEGER,
	IpLastModifier INTEGER,
	IpOrg INTEGER,
	IpOwner INTEGER,
	LastModifiedTimestamp TIMESTAMP,
	OwnerTypeCode VARCHAR(255),
	ParentStoryboardUUID VARCHAR(36),
	PublishTimestamp TIMESTAMP,
	StatusCode VARCHAR(255),
	StoryboardId INTEGER,
	StoryboardUUID VARCHAR(36),
	SubCategoryCode VARCHAR(255),
	ThemeId INTEGER,
	ThumbnailImageId INTEGER,
	Title VARCHAR(255),
	TranslationStatusCode VARCHAR(255),
	TranslationTimestamp TIMESTAMP,
	VersionId INTEGER
);

CREATE TABLE StoryboardTheme (
	CreationDate TIMESTAMP,
	DefaultTheme BOOLEAN,
	EndDate TIMESTAMP,
	IpAuthor INTEGER,
	IpLastModifier INTEGER,
	IpOrg INTEGER,
	LastModifiedDate TIMESTAMP,
	ParentThemeId INTEGER,
	StatusCode VARCHAR(255),
	ThemeDescription LONGVARCHAR,
	ThemeId INTEGER,
	ThemeName VARCHAR(255),
	ThemeTypeCode VARCHAR(255),
	ThumbImageId INTEGER
);

CREATE TABLE StoryboardThemeProperty (
	ContentType VARCHAR(255),
	FormatKey VARCHAR(255),
	FormatValue LONGVARCHAR,
	SlideType VARCHAR(255),
	ThemeId INTEGER
);

CREATE TABLE TaskSchedule (
	IpOrg INTEGER,
	ScheduleSubjectCode VARCHAR(50),
	ScheduleUnitCode VARCHAR(50),
	ScheduleUnitId INTEGER,
	TaskScheduleDescription LONGVARCHAR,
	FrequencyTypeCode VARCHAR(50),
	FrequencyCode VARCHAR(50),
	FrequencyUnit INTEGER,
	LocalTimezoneCode VARCHAR(100),
	ScheduledLocalRunTime INTEGER,
	ScheduleIsOn BOOLEAN,
	LastRunDate DATE,
	LastRunTime INTEGER,
	LastRunGMTDateTime DECIMAL(14,0),
	LastRunStatus VARCHAR(50),
	LastRunErrorDesc VARCHAR(500),
	LastRunUUID VARCHAR(64)
);

CREATE TABLE TextData (
	TextId INTEGER,
	TextSeqNbr INTEGER,
	TextChunk LONGVARCHAR
);

CREATE TABLE TextEntity (
	TextId INTEGER,
	ParentTextId INTEGER,
	IpOrg INTEGER,
	IpPerson INTEGER,
	TextTypeCode VARCHAR(50),
	SourceTypeCode VARCHAR(50),
	SourceId INTEGER,
	StatusCode VARCHAR(50),
	AccessCode VARCHAR(50),
	SubjectLine VARCHAR(1000),
	TruncatedText LONGVARCHAR,
	TextCodexCode VARCHAR(50),
	StepCode VARCHAR(50),
	DecisionType VARCHAR(50),
	DecisionDueDate DATE,
	CommenterRoleCode VARCHAR(100),
	ChannelCode VARCHAR(50),
	AnnotationKey VARCHAR(255),
	RelatedContentTypeCode VARCHAR(50),
	RelatedContentId INTEGER,
	RelatedURL VARCHAR(2000),
	RelatedURLTitle VARCHAR(1000),
	RelatedURLThumbnailURL VARCHAR(2000),
	RelatedURLThumbnailWidth INTEGER,
	RelatedURLThumbnailHeight INTEGER,
	LastUpdateGMTDateTime DECIMAL(14,0),
	LastUpdateDate DATE,
	LastUpdateTime INTEGER,
	LastUpdateTimestamp TIMESTAMP,
	LastActivityGMTDateTime DECIMAL(14,0),
	LastActivityTimestamp TIMESTAMP
);

CREATE TABLE TextEntityParameter (
	Property VARCHAR(255),
	TextId INTEGER,
	Type VARCHAR(255),
	Value LONGVARCHAR
);

CREATE TABLE TranslationText (
	CategoryCode VARCHAR(255),
	FieldId INTEGER,
	FieldTemplateId INTEGER,
	FilterId INTEGER,
	GroupNumber INTEGER,
	IpOrg INTEGER,
	LanguageCode VARCHAR(255),
	ParameterId INTEGER,
	ReportUUID VARCHAR(36),
	SubCategoryCode VARCHAR(255),
	TextType VARCHAR(255),
	TranslatedText LONGVARCHAR,
	UUID VARCHAR(36)
);

CREATE TABLE WidgetCanvas (
	CanvasUUID VARCHAR(36),
	EntityId INTEGER,
	EntityType VARCHAR(255),
	Height INTEGER,
	ReferenceID INTEGER,
	Width INTEGER
);

CREATE TABLE WidgetFormat (
	PropertyIndex INTEGER,
	PropertyName VARCHAR(255),
	PropertyValue LONGVARCHAR,
	WidgetUUID VARCHAR(36)
);

CREATE TABLE WidgetItem (
	CanvasUUID VARCHAR(36),
	DrawOrder INTEGER,
	Height INTEGER,
	PositionLeft INTEGER,
	PositionTop INTEGER,
	SortOrder INTEGER,
	WidgetType VARCHAR(255),
	WidgetUUID VARCHAR(36),
	Width INTEGER
);

-- ---------------------------------------------------------------- seed rows
-- Organisation 1, the primary organisation.
INSERT INTO Organisation (IpOrg, OrgName, TradingName, OrgTypeCode, LocalTimeZoneCode) VALUES (1, 'Default Organisation', 'Default Organisation', 'PRIMARY', 'GMT');

-- Its system parameters (OrgCache, Configuration type SYSTEM).
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'APPNAME', 'MI');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'ISOLANGUAGE', 'EN');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'MULTILANGUAGE', 'FALSE');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'CLIENTORGS', 'FALSE');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'DATEFORMAT', 'SYSTEM');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'DECIMALSEPARATOR', '.');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'THOUSANDSEPARATOR', ',');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'TIMEZONE', 'GMT');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'MAXIMUMATTEMPTS', '0');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'SIMPLE_AUTHENTICATION', 'FALSE');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'UNSECUREWEBSERVICE', 'NO');
INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'FINANCIALYEARSTART', '1');

-- Sequences (SeqManager); ids below 1000 are kept for these seed rows.
INSERT INTO SequenceControl (SequenceName, NextValue) VALUES ('OBJECTIVE', 1000);
INSERT INTO SequenceControl (SequenceName, NextValue) VALUES ('DOCUMENT', 1000);
INSERT INTO SequenceControl (SequenceName, NextValue) VALUES ('TEXT', 1000);
INSERT INTO SequenceControl (SequenceName, NextValue) VALUES ('SYSTEM', 1000);

-- System reference codes (RefCodeList) and their descriptions.
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('ISOLANGUAGE', 'EN', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('ISOLANGUAGE', 'EN', 'EN', 'English', 'English', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('NATIVETYPE', 'TEXT', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('NATIVETYPE', 'TEXT', 'EN', 'Text', 'Text', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('NATIVETYPE', 'NUMERIC', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('NATIVETYPE', 'NUMERIC', 'EN', 'Numeric', 'Numeric', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('NATIVETYPE', 'DATE', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('NATIVETYPE', 'DATE', 'EN', 'Date', 'Date', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('NATIVETYPE', 'TIMESTAMP', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('NATIVETYPE', 'TIMESTAMP', 'EN', 'Timestamp', 'Timestamp', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('NATIVETYPE', 'TIME', 5);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('NATIVETYPE', 'TIME', 'EN', 'Time', 'Time', 5);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('NATIVETYPE', 'BOOLEAN', 6);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('NATIVETYPE', 'BOOLEAN', 'EN', 'Boolean', 'Boolean', 6);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('NATIVETYPE', 'GISGEOMETRY', 7);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('NATIVETYPE', 'GISGEOMETRY', 'EN', 'Geometry', 'Geometry', 7);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'VARCHAR', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'VARCHAR', 'EN', 'Varchar', 'Varchar', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'CHAR', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'CHAR', 'EN', 'Char', 'Char', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'LONGVARCHAR', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'LONGVARCHAR', 'EN', 'Longvarchar', 'Longvarchar', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'CLOB', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'CLOB', 'EN', 'Clob', 'Clob', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'NVARCHAR', 5);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'NVARCHAR', 'EN', 'Nvarchar', 'Nvarchar', 5);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'NCHAR', 6);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'NCHAR', 'EN', 'Nchar', 'Nchar', 6);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'LONGNVARCHAR', 7);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'LONGNVARCHAR', 'EN', 'Longnvarchar', 'Longnvarchar', 7);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'NCLOB', 8);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'NCLOB', 'EN', 'Nclob', 'Nclob', 8);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'NUMERIC', 9);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'NUMERIC', 'EN', 'Numeric', 'Numeric', 9);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'DECIMAL', 10);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'DECIMAL', 'EN', 'Decimal', 'Decimal', 10);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'INTEGER', 11);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'INTEGER', 'EN', 'Integer', 'Integer', 11);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'SMALLINT', 12);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'SMALLINT', 'EN', 'Smallint', 'Smallint', 12);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'TINYINT', 13);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'TINYINT', 'EN', 'Tinyint', 'Tinyint', 13);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'BIGINT', 14);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'BIGINT', 'EN', 'Bigint', 'Bigint', 14);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'DOUBLE', 15);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'DOUBLE', 'EN', 'Double', 'Double', 15);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'FLOAT', 16);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'FLOAT', 'EN', 'Float', 'Float', 16);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'REAL', 17);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'REAL', 'EN', 'Real', 'Real', 17);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'DATE', 18);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'DATE', 'EN', 'Date', 'Date', 18);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'TIMESTAMP', 19);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'TIMESTAMP', 'EN', 'Timestamp', 'Timestamp', 19);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'DATETIME', 20);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'DATETIME', 'EN', 'Datetime', 'Datetime', 20);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'TIME', 21);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'TIME', 'EN', 'Time', 'Time', 21);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'BOOLEAN', 22);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'BOOLEAN', 'EN', 'Boolean', 'Boolean', 22);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('DATATYPE', 'BIT', 23);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('DATATYPE', 'BIT', 'EN', 'Bit', 'Bit', 23);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'EQUAL', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'EQUAL', 'EN', 'Equal to', 'Equal to', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'NOTEQUAL', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'NOTEQUAL', 'EN', 'Not equal to', 'Not equal to', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'GREATER', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'GREATER', 'EN', 'Greater than', 'Greater than', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'GREATEREQUAL', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'GREATEREQUAL', 'EN', 'Greater than or equal to', 'Greater than or equal to', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'LESS', 5);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'LESS', 'EN', 'Less than', 'Less than', 5);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'LESSEQUAL', 6);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'LESSEQUAL', 'EN', 'Less than or equal to', 'Less than or equal to', 6);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'BETWEEN', 7);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'BETWEEN', 'EN', 'Between', 'Between', 7);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'NOTBETWEEN', 8);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'NOTBETWEEN', 'EN', 'Not between', 'Not between', 8);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'INLIST', 9);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'INLIST', 'EN', 'In list', 'In list', 9);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'NOTINLIST', 10);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'NOTINLIST', 'EN', 'Not in list', 'Not in list', 10);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'ISNULL', 11);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'ISNULL', 'EN', 'Is empty', 'Is empty', 11);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'ISNOTNULL', 12);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'ISNOTNULL', 'EN', 'Is not empty', 'Is not empty', 12);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'LIKE', 13);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'LIKE', 'EN', 'Like', 'Like', 13);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'NOTLIKE', 14);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'NOTLIKE', 'EN', 'Not like', 'Not like', 14);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'CONTAINS', 15);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'CONTAINS', 'EN', 'Contains', 'Contains', 15);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'NOTCONTAINS', 16);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'NOTCONTAINS', 'EN', 'Does not contain', 'Does not contain', 16);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'STARTSWITH', 17);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'STARTSWITH', 'EN', 'Starts with', 'Starts with', 17);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'NOTSTARTSWITH', 18);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'NOTSTARTSWITH', 'EN', 'Does not start with', 'Does not start with', 18);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'ENDSWITH', 19);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'ENDSWITH', 'EN', 'Ends with', 'Ends with', 19);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'NOTENDSWITH', 20);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'NOTENDSWITH', 'EN', 'Does not end with', 'Does not end with', 20);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'ISEMPTYSTRING', 21);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'ISEMPTYSTRING', 'EN', 'Is an empty string', 'Is an empty string', 21);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('OPERATOR', 'ISNOTEMPTYSTRING', 22);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('OPERATOR', 'ISNOTEMPTYSTRING', 'EN', 'Is not an empty string', 'Is not an empty string', 22);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'SUM', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'SUM', 'EN', 'Sum', 'Sum', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'AVG', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'AVG', 'EN', 'Average', 'Average', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'COUNT', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'COUNT', 'EN', 'Count', 'Count', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'COUNTDISTINCT', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'COUNTDISTINCT', 'EN', 'Count distinct', 'Count distinct', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'MIN', 5);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'MIN', 'EN', 'Minimum', 'Minimum', 5);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'MAX', 6);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('GROUPFUNCTION', 'MAX', 'EN', 'Maximum', 'Maximum', 6);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONEREGION', 'GMT', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONEREGION', 'GMT', 'EN', 'Greenwich', 'Greenwich', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONEREGION', 'EUROPE', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONEREGION', 'EUROPE', 'EN', 'Europe', 'Europe', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONEREGION', 'AMERICA', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONEREGION', 'AMERICA', 'EN', 'America', 'America', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONEREGION', 'AUSTRALIA', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONEREGION', 'AUSTRALIA', 'EN', 'Australia', 'Australia', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONE', 'GMT', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONE', 'GMT', 'EN', 'Greenwich Mean Time', 'Greenwich Mean Time', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONE', 'Europe/London', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONE', 'Europe/London', 'EN', 'London', 'London', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONE', 'Europe/Paris', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONE', 'Europe/Paris', 'EN', 'Paris', 'Paris', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONE', 'America/New_York', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONE', 'America/New_York', 'EN', 'New York', 'New York', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONE', 'America/Los_Angeles', 5);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONE', 'America/Los_Angeles', 'EN', 'Los Angeles', 'Los Angeles', 5);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('TIMEZONE', 'Australia/Sydney', 6);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('TIMEZONE', 'Australia/Sydney', 'EN', 'Sydney', 'Sydney', 6);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQUENCY', 'MINUTES', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQUENCY', 'MINUTES', 'EN', 'Minutes', 'Minutes', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQUENCY', 'DAILY', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQUENCY', 'DAILY', 'EN', 'Daily', 'Daily', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQUENCY', 'WEEKLY', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQUENCY', 'WEEKLY', 'EN', 'Weekly', 'Weekly', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQUENCY', 'FORTNIGHTLY', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQUENCY', 'FORTNIGHTLY', 'EN', 'Fortnightly', 'Fortnightly', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQUENCY', 'MONTHLY', 5);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQUENCY', 'MONTHLY', 'EN', 'Monthly', 'Monthly', 5);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQUENCY', 'ENDOFMONTH', 6);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQUENCY', 'ENDOFMONTH', 'EN', 'End of month', 'End of month', 6);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQUENCY', 'QUARTERLY', 7);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQUENCY', 'QUARTERLY', 'EN', 'Quarterly', 'Quarterly', 7);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQUENCY', 'BIANNUAL', 8);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQUENCY', 'BIANNUAL', 'EN', 'Twice a year', 'Twice a year', 8);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'MONDAY', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'MONDAY', 'EN', 'Monday', 'Monday', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'TUESDAY', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'TUESDAY', 'EN', 'Tuesday', 'Tuesday', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'WEDNESDAY', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'WEDNESDAY', 'EN', 'Wednesday', 'Wednesday', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'THURSDAY', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'THURSDAY', 'EN', 'Thursday', 'Thursday', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'FRIDAY', 5);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'FRIDAY', 'EN', 'Friday', 'Friday', 5);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'SATURDAY', 6);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'SATURDAY', 'EN', 'Saturday', 'Saturday', 6);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'SUNDAY', 7);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'SUNDAY', 'EN', 'Sunday', 'Sunday', 7);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'JANUARY', 8);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'JANUARY', 'EN', 'January', 'January', 8);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'FEBRUARY', 9);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'FEBRUARY', 'EN', 'February', 'February', 9);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'MARCH', 10);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'MARCH', 'EN', 'March', 'March', 10);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'APRIL', 11);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'APRIL', 'EN', 'April', 'April', 11);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'MAY', 12);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'MAY', 'EN', 'May', 'May', 12);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'JUNE', 13);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'JUNE', 'EN', 'June', 'June', 13);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'JULY', 14);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'JULY', 'EN', 'July', 'July', 14);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'AUGUST', 15);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'AUGUST', 'EN', 'August', 'August', 15);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'SEPTEMBER', 16);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'SEPTEMBER', 'EN', 'September', 'September', 16);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'OCTOBER', 17);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'OCTOBER', 'EN', 'October', 'October', 17);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'NOVEMBER', 18);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'NOVEMBER', 'EN', 'November', 'November', 18);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'DECEMBER', 19);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'DECEMBER', 'EN', 'December', 'December', 19);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'ONE', 20);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'ONE', 'EN', 'First', 'First', 20);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'TWO', 21);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'TWO', 'EN', 'Second', 'Second', 21);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('FREQCODE', 'THREE', 22);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('FREQCODE', 'THREE', 'EN', 'Third', 'Third', 22);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('LOGINACCESS', 'UNSECURE', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('LOGINACCESS', 'UNSECURE', 'EN', 'Everyone', 'Everyone', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('LOGINACCESS', 'LOGIN', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('LOGINACCESS', 'LOGIN', 'EN', 'Every user logged on', 'Every user logged on', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('LOGINACCESS', 'ACCESSLEVEL', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('LOGINACCESS', 'ACCESSLEVEL', 'EN', 'Chosen users and groups', 'Chosen users and groups', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('REPORTROLE', 'MI', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('REPORTROLE', 'MI', 'EN', 'Report', 'Report', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('REPORTROLE', 'KPI', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('REPORTROLE', 'KPI', 'EN', 'KPI', 'KPI', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('REPORTROLE', 'ADHOC', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('REPORTROLE', 'ADHOC', 'EN', 'Ad hoc', 'Ad hoc', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('REPORTROLE', 'OPERATIONAL', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('REPORTROLE', 'OPERATIONAL', 'EN', 'Operational', 'Operational', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('REPORTROLE', 'SUBQUERY', 5);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('REPORTROLE', 'SUBQUERY', 'EN', 'Sub-query', 'Sub-query', 5);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SALUTATION', 'MR', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SALUTATION', 'MR', 'EN', 'Mr', 'Mr', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SALUTATION', 'MRS', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SALUTATION', 'MRS', 'EN', 'Mrs', 'Mrs', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SALUTATION', 'MS', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SALUTATION', 'MS', 'EN', 'Ms', 'Ms', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SALUTATION', 'DR', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SALUTATION', 'DR', 'EN', 'Dr', 'Dr', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ACCESSFILTER', 1);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ACCESSFILTER', 'EN', 'Access filters', 'Access filters', 1);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ACCESSGROUP', 2);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ACCESSGROUP', 'EN', 'User groups', 'User groups', 2);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ACTIVITYSTREAM', 3);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ACTIVITYSTREAM', 'EN', 'Activity stream', 'Activity stream', 3);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ADMINAPPROVE', 4);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ADMINAPPROVE', 'EN', 'Approve content', 'Approve content', 4);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ADVRPTSEARCH', 5);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ADVRPTSEARCH', 'EN', 'Advanced report search', 'Advanced report search', 5);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ALLOWFREEHANDSQLCALCFIELD', 6);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ALLOWFREEHANDSQLCALCFIELD', 'EN', 'Free-hand SQL calculated fields', 'Free-hand SQL calculated fields', 6);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ALLOWTRANSLATE', 7);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ALLOWTRANSLATE', 'EN', 'Translation', 'Translation', 7);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ANNOTATIONS', 8);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ANNOTATIONS', 'EN', 'Annotations', 'Annotations', 8);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'BACKGROUNDMANAGEMENT', 9);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'BACKGROUNDMANAGEMENT', 'EN', 'Background tasks', 'Background tasks', 9);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'BINARYLOADER', 10);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'BINARYLOADER', 'EN', 'Plug-in manager', 'Plug-in manager', 10);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'BOOKMARKS', 11);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'BOOKMARKS', 'EN', 'Bookmarks', 'Bookmarks', 11);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'BROADCAST', 12);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'BROADCAST', 'EN', 'Broadcast', 'Broadcast', 12);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'CLIENTORGS', 13);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'CLIENTORGS', 'EN', 'Client organisations', 'Client organisations', 13);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'CONTENTACCESS', 14);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'CONTENTACCESS', 'EN', 'Content categories', 'Content categories', 14);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DASHPUBLIC', 15);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DASHPUBLIC', 'EN', 'Public dashboards', 'Public dashboards', 15);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DATASOURCE', 16);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DATASOURCE', 'EN', 'Data sources', 'Data sources', 16);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DATASOURCEADMIN', 17);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DATASOURCEADMIN', 'EN', 'Data source administration', 'Data source administration', 17);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DATAVIEW', 18);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DATAVIEW', 'EN', 'Views', 'Views', 18);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DISCUSSIONADMIN', 19);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DISCUSSIONADMIN', 'EN', 'Discussion administration', 'Discussion administration', 19);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DISCUSSIONGROUPS', 20);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DISCUSSIONGROUPS', 'EN', 'Discussions', 'Discussions', 20);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DISTRIBUTEREPORT', 21);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DISTRIBUTEREPORT', 'EN', 'Distribute reports', 'Distribute reports', 21);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DISTRIBUTESTORYBOARD', 22);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DISTRIBUTESTORYBOARD', 'EN', 'Distribute storyboards', 'Distribute storyboards', 22);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DRAFTDASHBOARDS', 23);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DRAFTDASHBOARDS', 'EN', 'Draft dashboards', 'Draft dashboards', 23);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DRAFTRPTLIST', 24);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DRAFTRPTLIST', 'EN', 'Draft report list', 'Draft report list', 24);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DRAFTVIEWS', 25);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DRAFTVIEWS', 'EN', 'Draft views', 'Draft views', 25);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'DRILLTHROUGH', 26);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'DRILLTHROUGH', 'EN', 'Drill through', 'Drill through', 26);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'EMAILSTORYBOARD', 27);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'EMAILSTORYBOARD', 'EN', 'Email storyboards', 'Email storyboards', 27);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'EXCELREPORTS', 28);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'EXCELREPORTS', 'EN', 'Spreadsheet reports', 'Spreadsheet reports', 28);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'EXPORTCSV', 29);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'EXPORTCSV', 'EN', 'Export to CSV', 'Export to CSV', 29);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'EXPORTDOC', 30);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'EXPORTDOC', 'EN', 'Export to DOC', 'Export to DOC', 30);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'EXPORTEXCEL', 31);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'EXPORTEXCEL', 'EN', 'Export to spreadsheet', 'Export to spreadsheet', 31);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'EXPORTPDF', 32);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'EXPORTPDF', 'EN', 'Export to PDF', 'Export to PDF', 32);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'EXPORTRTF', 33);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'EXPORTRTF', 'EN', 'Export to RTF', 'Export to RTF', 33);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'EXPORTVIEW', 34);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'EXPORTVIEW', 'EN', 'Export content', 'Export content', 34);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'FAVOURITES', 35);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'FAVOURITES', 'EN', 'Favourites', 'Favourites', 35);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'FILTERMINMAX', 36);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'FILTERMINMAX', 'EN', 'Filter minimum and maximum', 'Filter minimum and maximum', 36);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDEADDTODASHBOARD', 37);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDEADDTODASHBOARD', 'EN', 'Hide add to dashboard', 'Hide add to dashboard', 37);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDEADVANCEDDETAILS', 38);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDEADVANCEDDETAILS', 'EN', 'Hide advanced details', 'Hide advanced details', 38);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDEDASHMAXIMISE', 39);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDEDASHMAXIMISE', 'EN', 'Hide dashboard maximise', 'Hide dashboard maximise', 39);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDEDBMSMSG', 40);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDEDBMSMSG', 'EN', 'Hide database messages', 'Hide database messages', 40);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDEEMAIL', 41);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDEEMAIL', 'EN', 'Hide email', 'Hide email', 41);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDEEMBEDLINKS', 42);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDEEMBEDLINKS', 'EN', 'Hide embed links', 'Hide embed links', 42);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDEEXTLINKS', 43);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDEEXTLINKS', 'EN', 'Hide external links', 'Hide external links', 43);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDEPRINT', 44);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDEPRINT', 'EN', 'Hide print', 'Hide print', 44);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDERPTMENUCOMMENTS', 45);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDERPTMENUCOMMENTS', 'EN', 'Hide report menu comments', 'Hide report menu comments', 45);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDERPTMENUDETAILS', 46);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDERPTMENUDETAILS', 'EN', 'Hide report menu details', 'Hide report menu details', 46);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDESQL', 47);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDESQL', 'EN', 'Hide SQL', 'Hide SQL', 47);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'HIDEUSERID', 48);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'HIDEUSERID', 'EN', 'Hide user id', 'Hide user id', 48);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'IMPORTVIEW', 49);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'IMPORTVIEW', 'EN', 'Import content', 'Import content', 49);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'MANAGEFILTERPERIOD', 50);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'MANAGEFILTERPERIOD', 'EN', 'Filter periods', 'Filter periods', 50);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'MANAGETAG', 51);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'MANAGETAG', 'EN', 'Manage tags', 'Manage tags', 51);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'MIREPORT', 52);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'MIREPORT', 'EN', 'Reporting', 'Reporting', 52);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'MULTICAST', 53);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'MULTICAST', 'EN', 'Multicast broadcast', 'Multicast broadcast', 53);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'MULTICASTSRCFILTER', 54);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'MULTICASTSRCFILTER', 'EN', 'Multicast with source filters', 'Multicast with source filters', 54);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'OLAP', 55);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'OLAP', 'EN', 'OLAP reports', 'OLAP reports', 55);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ORGCONFIG', 56);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ORGCONFIG', 'EN', 'Configuration', 'Configuration', 56);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'ORGREFCODES', 57);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'ORGREFCODES', 'EN', 'Reference codes', 'Reference codes', 57);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'REPORTCORPORATE', 58);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'REPORTCORPORATE', 'EN', 'Corporate content', 'Corporate content', 58);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'REPORTDASHBOARD', 59);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'REPORTDASHBOARD', 'EN', 'Dashboards', 'Dashboards', 59);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'REPORTEMAIL', 60);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'REPORTEMAIL', 'EN', 'Email reports', 'Email reports', 60);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'REPORTSHIDDEN', 61);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'REPORTSHIDDEN', 'EN', 'Reports hidden', 'Reports hidden', 61);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'RESTRICTROLES', 62);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'RESTRICTROLES', 'EN', 'Restrict roles', 'Restrict roles', 62);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'RUNTYPE', 63);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'RUNTYPE', 'EN', 'Report types', 'Report types', 63);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'SEECORPDRAFT', 64);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'SEECORPDRAFT', 'EN', 'See corporate drafts', 'See corporate drafts', 64);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'SKIPSCHEMACHECK', 65);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'SKIPSCHEMACHECK', 'EN', 'Skip schema check', 'Skip schema check', 65);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'SOURCEFILTER', 66);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'SOURCEFILTER', 'EN', 'Source filters', 'Source filters', 66);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'SSRS', 67);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'SSRS', 'EN', 'External reporting server reports', 'External reporting server reports', 67);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'STORYBOARD', 68);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'STORYBOARD', 'EN', 'Storyboards', 'Storyboards', 68);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'STORYBOARDADMIN', 69);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'STORYBOARDADMIN', 'EN', 'Storyboard administration', 'Storyboard administration', 69);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'SUBQUERIES', 70);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'SUBQUERIES', 'EN', 'Sub-queries', 'Sub-queries', 70);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'SYSTEMINFO', 71);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'SYSTEMINFO', 'EN', 'System information', 'System information', 71);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'SYSTEMTASKADMIN', 72);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'SYSTEMTASKADMIN', 'EN', 'System tasks', 'System tasks', 72);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'TAGCREATE', 73);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'TAGCREATE', 'EN', 'Create tags', 'Create tags', 73);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'TASKPERSONAL', 74);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'TASKPERSONAL', 'EN', 'Personal tasks', 'Personal tasks', 74);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'TASKPUBLIC', 75);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'TASKPUBLIC', 'EN', 'Public tasks', 'Public tasks', 75);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'TASKS', 76);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'TASKS', 'EN', 'Tasks', 'Tasks', 76);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'THEMES', 77);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'THEMES', 'EN', 'Themes', 'Themes', 77);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'TIMELINE', 78);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'TIMELINE', 'EN', 'Timeline', 'Timeline', 78);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'TIMELINECONNECTIONS', 79);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'TIMELINECONNECTIONS', 'EN', 'Timeline connections', 'Timeline connections', 79);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'USERPROFILE', 80);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'USERPROFILE', 'EN', 'User profile', 'User profile', 80);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'USERS', 81);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'USERS', 'EN', 'Users', 'Users', 81);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'VIEWRUNTYPE', 82);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'VIEWRUNTYPE', 'EN', 'View run types', 'View run types', 82);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'WEBSERVICES', 83);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'WEBSERVICES', 'EN', 'Web services', 'Web services', 83);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'YFLICENCE', 84);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'YFLICENCE', 'EN', 'Licence', 'Licence', 84);
INSERT INTO ReferenceCode (RefTypeCode, RefCode, ScreenSortOrder) VALUES ('SECFN', 'YFROLES', 85);
INSERT INTO ReferenceCodeDesc (RefTypeCode, RefCode, LanguageCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES ('SECFN', 'YFROLES', 'EN', 'Roles', 'Roles', 85);

-- Relationships: the native type of each data type, the region of each time zone, the codes of a frequency.
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'DATATYPE', 'VARCHAR');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'DATATYPE', 'CHAR');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'DATATYPE', 'LONGVARCHAR');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'DATATYPE', 'CLOB');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'DATATYPE', 'NVARCHAR');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'DATATYPE', 'NCHAR');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'DATATYPE', 'LONGNVARCHAR');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'DATATYPE', 'NCLOB');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'DATATYPE', 'NUMERIC');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'DATATYPE', 'DECIMAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'DATATYPE', 'INTEGER');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'DATATYPE', 'SMALLINT');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'DATATYPE', 'TINYINT');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'DATATYPE', 'BIGINT');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'DATATYPE', 'DOUBLE');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'DATATYPE', 'FLOAT');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'DATATYPE', 'REAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'DATATYPE', 'DATE');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'DATATYPE', 'TIMESTAMP');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'DATATYPE', 'DATETIME');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'DATATYPE', 'TIME');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'BOOLEAN', 'DATATYPE', 'BOOLEAN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'BOOLEAN', 'DATATYPE', 'BIT');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'TIMEZONEREGION', 'GMT', 'TIMEZONE', 'GMT');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'TIMEZONEREGION', 'EUROPE', 'TIMEZONE', 'Europe/London');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'TIMEZONEREGION', 'EUROPE', 'TIMEZONE', 'Europe/Paris');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'TIMEZONEREGION', 'AMERICA', 'TIMEZONE', 'America/New_York');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'TIMEZONEREGION', 'AMERICA', 'TIMEZONE', 'America/Los_Angeles');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'TIMEZONEREGION', 'AUSTRALIA', 'TIMEZONE', 'Australia/Sydney');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'WEEKLY', 'FREQCODE', 'MONDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'WEEKLY', 'FREQCODE', 'TUESDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'WEEKLY', 'FREQCODE', 'WEDNESDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'WEEKLY', 'FREQCODE', 'THURSDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'WEEKLY', 'FREQCODE', 'FRIDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'WEEKLY', 'FREQCODE', 'SATURDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'WEEKLY', 'FREQCODE', 'SUNDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'FORTNIGHTLY', 'FREQCODE', 'MONDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'FORTNIGHTLY', 'FREQCODE', 'TUESDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'FORTNIGHTLY', 'FREQCODE', 'WEDNESDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'FORTNIGHTLY', 'FREQCODE', 'THURSDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'FORTNIGHTLY', 'FREQCODE', 'FRIDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'FORTNIGHTLY', 'FREQCODE', 'SATURDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'FORTNIGHTLY', 'FREQCODE', 'SUNDAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'QUARTERLY', 'FREQCODE', 'ONE');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'QUARTERLY', 'FREQCODE', 'TWO');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'QUARTERLY', 'FREQCODE', 'THREE');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'JANUARY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'FEBRUARY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'MARCH');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'APRIL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'MAY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'JUNE');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'JULY');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'AUGUST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'SEPTEMBER');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'OCTOBER');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'NOVEMBER');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('FREQUENCY', 'FREQUENCY', 'BIANNUAL', 'FREQCODE', 'DECEMBER');
-- The filter operators each native data type offers (filter operator lists).
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'EQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'NOTEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'GREATER');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'GREATEREQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'LESS');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'LESSEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'BETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'NOTBETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'INLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'NOTINLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'ISNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'ISNOTNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'LIKE');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'NOTLIKE');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'CONTAINS');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'NOTCONTAINS');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'STARTSWITH');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'NOTSTARTSWITH');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'ENDSWITH');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'NOTENDSWITH');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'ISEMPTYSTRING');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TEXT', 'OPERATOR', 'ISNOTEMPTYSTRING');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'EQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'NOTEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'GREATER');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'GREATEREQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'LESS');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'LESSEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'BETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'NOTBETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'INLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'NOTINLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'ISNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'NUMERIC', 'OPERATOR', 'ISNOTNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'EQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'NOTEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'GREATER');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'GREATEREQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'LESS');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'LESSEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'BETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'NOTBETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'INLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'NOTINLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'ISNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'DATE', 'OPERATOR', 'ISNOTNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'EQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'NOTEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'GREATER');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'GREATEREQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'LESS');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'LESSEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'BETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'NOTBETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'INLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'NOTINLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'ISNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIMESTAMP', 'OPERATOR', 'ISNOTNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'EQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'NOTEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'GREATER');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'GREATEREQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'LESS');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'LESSEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'BETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'NOTBETWEEN');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'INLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'NOTINLIST');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'ISNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'TIME', 'OPERATOR', 'ISNOTNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'BOOLEAN', 'OPERATOR', 'EQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'BOOLEAN', 'OPERATOR', 'NOTEQUAL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'BOOLEAN', 'OPERATOR', 'ISNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'BOOLEAN', 'OPERATOR', 'ISNOTNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'GISGEOMETRY', 'OPERATOR', 'ISNULL');
INSERT INTO ReferenceCodeRltshp (RefRltshpTypeCode, ParentRefTypeCode, ParentRefCode, ChildRefTypeCode, ChildRefCode) VALUES ('PRIMARY', 'NATIVETYPE', 'GISGEOMETRY', 'OPERATOR', 'ISNOTNULL');

-- The administrator role of organisation 1 (reference code ROLE) with every function except those that hide or restrict.
INSERT INTO OrgReferenceCode (IpOrg, RefTypeCode, RefCode, ScreenSortOrder) VALUES (1, 'ROLE', 'ADMIN', 1);
INSERT INTO OrgReferenceCodeDesc (IpOrg, RefTypeCode, LanguageCode, RefCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES (1, 'ROLE', 'EN', 'ADMIN', 'Administrator', 'System administrator', 1);
INSERT INTO OrgRole (IpOrg, RoleCode, IpOwner, DefaultFlag, GuestFlag, MandatoryFlag) VALUES (1, 'ADMIN', 1, FALSE, FALSE, TRUE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ACCESSFILTER', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ACCESSGROUP', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ACTIVITYSTREAM', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ADMINAPPROVE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ADVRPTSEARCH', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ALLOWFREEHANDSQLCALCFIELD', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ALLOWTRANSLATE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ANNOTATIONS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'BACKGROUNDMANAGEMENT', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'BINARYLOADER', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'BOOKMARKS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'BROADCAST', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'CLIENTORGS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'CONTENTACCESS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DASHPUBLIC', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DATASOURCE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DATASOURCEADMIN', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DATAVIEW', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DISCUSSIONADMIN', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DISCUSSIONGROUPS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DISTRIBUTEREPORT', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DISTRIBUTESTORYBOARD', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DRAFTDASHBOARDS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DRAFTRPTLIST', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DRAFTVIEWS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'DRILLTHROUGH', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'EMAILSTORYBOARD', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'EXCELREPORTS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'EXPORTCSV', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'EXPORTDOC', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'EXPORTEXCEL', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'EXPORTPDF', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'EXPORTRTF', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'EXPORTVIEW', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'FAVOURITES', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'FILTERMINMAX', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDEADDTODASHBOARD', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDEADVANCEDDETAILS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDEDASHMAXIMISE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDEDBMSMSG', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDEEMAIL', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDEEMBEDLINKS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDEEXTLINKS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDEPRINT', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDERPTMENUCOMMENTS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDERPTMENUDETAILS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDESQL', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'HIDEUSERID', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'IMPORTVIEW', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'MANAGEFILTERPERIOD', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'MANAGETAG', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'MIREPORT', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'MULTICAST', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'MULTICASTSRCFILTER', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'OLAP', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ORGCONFIG', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'ORGREFCODES', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'REPORTCORPORATE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'REPORTDASHBOARD', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'REPORTEMAIL', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'REPORTSHIDDEN', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'RESTRICTROLES', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'RUNTYPE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'SEECORPDRAFT', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'SKIPSCHEMACHECK', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'SOURCEFILTER', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'SSRS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'STORYBOARD', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'STORYBOARDADMIN', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'SUBQUERIES', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'SYSTEMINFO', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'SYSTEMTASKADMIN', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'TAGCREATE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'TASKPERSONAL', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'TASKPUBLIC', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'TASKS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'THEMES', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'TIMELINE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'TIMELINECONNECTIONS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'USERPROFILE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'USERS', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'VIEWRUNTYPE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'WEBSERVICES', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'YFLICENCE', FALSE);
INSERT INTO OrgFunction (IpOrg, FunctionCode, MenuFlag) VALUES (1, 'YFROLES', FALSE);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 1, 'ACCESSFILTER', 'CRUD', 1);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 2, 'ACCESSGROUP', 'CRUD', 2);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 3, 'ACTIVITYSTREAM', 'CRUD', 3);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 4, 'ADMINAPPROVE', 'CRUD', 4);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 5, 'ADVRPTSEARCH', 'CRUD', 5);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 6, 'ALLOWFREEHANDSQLCALCFIELD', 'CRUD', 6);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 7, 'ALLOWTRANSLATE', 'CRUD', 7);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 8, 'ANNOTATIONS', 'CRUD', 8);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 9, 'BACKGROUNDMANAGEMENT', 'CRUD', 9);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 10, 'BINARYLOADER', 'CRUD', 10);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 11, 'BOOKMARKS', 'CRUD', 11);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 12, 'BROADCAST', 'CRUD', 12);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 13, 'CLIENTORGS', 'CRUD', 13);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 14, 'CONTENTACCESS', 'CRUD', 14);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 15, 'DASHPUBLIC', 'CRUD', 15);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 16, 'DATASOURCE', 'CRUD', 16);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 17, 'DATASOURCEADMIN', 'CRUD', 17);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 18, 'DATAVIEW', 'CRUD', 18);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 19, 'DISCUSSIONADMIN', 'CRUD', 19);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 20, 'DISCUSSIONGROUPS', 'CRUD', 20);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 21, 'DISTRIBUTEREPORT', 'CRUD', 21);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 22, 'DISTRIBUTESTORYBOARD', 'CRUD', 22);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 23, 'DRAFTDASHBOARDS', 'CRUD', 23);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 24, 'DRAFTRPTLIST', 'CRUD', 24);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 25, 'DRAFTVIEWS', 'CRUD', 25);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 26, 'DRILLTHROUGH', 'CRUD', 26);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 27, 'EMAILSTORYBOARD', 'CRUD', 27);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 28, 'EXCELREPORTS', 'CRUD', 28);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 29, 'EXPORTCSV', 'CRUD', 29);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 30, 'EXPORTDOC', 'CRUD', 30);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 31, 'EXPORTEXCEL', 'CRUD', 31);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 32, 'EXPORTPDF', 'CRUD', 32);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 33, 'EXPORTRTF', 'CRUD', 33);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 34, 'EXPORTVIEW', 'CRUD', 34);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 35, 'FAVOURITES', 'CRUD', 35);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 36, 'FILTERMINMAX', 'CRUD', 36);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 37, 'IMPORTVIEW', 'CRUD', 37);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 38, 'MANAGEFILTERPERIOD', 'CRUD', 38);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 39, 'MANAGETAG', 'CRUD', 39);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 40, 'MIREPORT', 'CRUD', 40);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 41, 'MULTICAST', 'CRUD', 41);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 42, 'MULTICASTSRCFILTER', 'CRUD', 42);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 43, 'OLAP', 'CRUD', 43);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 44, 'ORGCONFIG', 'CRUD', 44);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 45, 'ORGREFCODES', 'CRUD', 45);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 46, 'REPORTCORPORATE', 'CRUD', 46);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 47, 'REPORTDASHBOARD', 'CRUD', 47);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 48, 'REPORTEMAIL', 'CRUD', 48);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 49, 'RUNTYPE', 'CRUD', 49);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 50, 'SEECORPDRAFT', 'CRUD', 50);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 51, 'SOURCEFILTER', 'CRUD', 51);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 52, 'SSRS', 'CRUD', 52);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 53, 'STORYBOARD', 'CRUD', 53);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 54, 'STORYBOARDADMIN', 'CRUD', 54);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 55, 'SUBQUERIES', 'CRUD', 55);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 56, 'SYSTEMINFO', 'CRUD', 56);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 57, 'SYSTEMTASKADMIN', 'CRUD', 57);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 58, 'TAGCREATE', 'CRUD', 58);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 59, 'TASKPERSONAL', 'CRUD', 59);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 60, 'TASKPUBLIC', 'CRUD', 60);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 61, 'TASKS', 'CRUD', 61);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 62, 'THEMES', 'CRUD', 62);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 63, 'TIMELINE', 'CRUD', 63);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 64, 'TIMELINECONNECTIONS', 'CRUD', 64);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 65, 'USERPROFILE', 'CRUD', 65);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 66, 'USERS', 'CRUD', 66);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 67, 'VIEWRUNTYPE', 'CRUD', 67);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 68, 'WEBSERVICES', 'CRUD', 68);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 69, 'YFLICENCE', 'CRUD', 69);
INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'ADMIN', 70, 'YFROLES', 'CRUD', 70);

-- The administrator: person 2, staff member of organisation 1 in role ADMIN. Logon admin@localhost,
-- password admin (IpClass.Password holds the one-way hash of the upper-case password, as LogonProcess checks it).
INSERT INTO Person (IpPerson, FirstName, LastName, FullName, PreferredName, Status, LocalTimeZoneCode, PreferredLanguageCode) VALUES (2, 'System', 'Administrator', 'System Administrator', 'Administrator', 'ACTIVE', 'GMT', 'EN');
INSERT INTO IpRltshp (IpRltshpId, IpParent, IpChild, RltshpTypeCode, StartDate, EndDate) VALUES (1, 1, 2, 'STAFFMEMBER', DATE '2000-01-01', DATE '9999-12-31');
INSERT INTO StaffMemberRole (IpEmployee, IpEmployer, IpAccessOrg, RoleCode, StartDate, EndDate) VALUES (2, 1, 1, 'ADMIN', DATE '2000-01-01', DATE '9999-12-31');
INSERT INTO IpClass (IpClassId, IpId, EmailLeft, EmailRight, Password, StartDate, EndDate, PasswordAccessAttempts, PasswordExpired) VALUES (1, 2, 'admin', 'localhost', 'g11tyItwi8ZG1tuCyFPvQYL6u9So3lnCE/K1qzrn2b4=', DATE '2000-01-01', DATE '9999-12-31', 0, FALSE);
INSERT INTO IpContact (IpId, ContactTypeCode, ContactCode, EmailAddress, PreferredContact) VALUES (2, 'EMAIL', 'EMAIL', 'admin@localhost', TRUE);
