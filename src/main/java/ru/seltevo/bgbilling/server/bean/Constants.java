/*
 * Holds the string literals the server uses as setting keys, job scheduler names and database
 * table names, so code that reads settings or builds SQL can refer to one shared name instead of
 * repeating literals. Every field is public static final with a literal value, so the compiler
 * inlines each value into the classes that use it, and changing a value means recompiling those
 * classes too. Constants inherited from BGBaseConstants can also be reached through this class.
 */
package ru.seltevo.bgbilling.server.bean;

import ru.seltevo.bgbilling.common.bean.BGBaseConstants;

public class Constants
	extends BGBaseConstants
{
	// string
	public static final String KEY_CONTRACT_PARAMETER_RULE_WRITE_GROUP = "contract.parameter.rule.write.group";
	public static final String KEY_CONTRACT_PARAMETER_RULE_WRITE_USER = "contract.parameter.rule.write.user";
	
	/**
	 * Read rules mirror the write rules above, with one key for groups and one for users.
	 */
	public static final String KEY_CONTRACT_PARAMETER_RULE_READ_GROUP = "contract.parameter.rule.read.group";
	public static final String KEY_CONTRACT_PARAMETER_RULE_READ_USER = "contract.parameter.rule.read.user";
	
	/**
	 * Object parameter rules reuse the contract rule keys, changing only the first segment from
	 * contract to object.
	 */
	public static final String KEY_OBJECT_PARAMETER_RULE_WRITE_GROUP = "object.parameter.rule.write.group";
	public static final String KEY_OBJECT_PARAMETER_RULE_WRITE_USER = "object.parameter.rule.write.user";
	
	public static final String KEY_OBJECT_PARAMETER_RULE_READ_GROUP = "object.parameter.rule.read.group";
	public static final String KEY_OBJECT_PARAMETER_RULE_READ_USER = "object.parameter.rule.read.user";
	
	public static final String KEY_MAIL_SMTP_SUBMITTER = "mail.smtp.submitter";
	
	public static final String KEY_TEMP_DIR_PATH = "temp.dir.path";
	
	public static final String KEY_BG_CLIENT_VERSION = "bg.client.version";

	public static final String KEY_TELEGRAM_WEBHOOK_URL = "telegram.webhook.url";
	public static final String KEY_TELEGRAM_WEBHOOK_TOKEN = "telegram.webhook.token";

	/**
	 * Job scheduler names use underscores rather than the dot-separated form of the setting keys
	 * above.
	 */
	public static final String JOB_SCHEDULER_NAME_RESERVE = "reserve";
	public static final String JOB_SCHEDULER_NAME_CONTRACT_PERIOD = "contract_period";
	
	/**
	 * Constants for DB table names
	 */
	
	/**
	 * Address 
	 */
	public static final String TABLE_ADDRESS_COUNTRY = "address_country";
	/**
	 * Each address table name carries the address_ prefix, and the tables run from country down to
	 * house, with address_config alongside them.
	 */
	public static final String TABLE_ADDRESS_CITY = "address_city";
	public static final String TABLE_ADDRESS_AREA = "address_area";
	public static final String TABLE_ADDRESS_QUARTER = "address_quarter";
	public static final String TABLE_ADDRESS_STREET = "address_street";
	public static final String TABLE_ADDRESS_HOUSE = "address_house";
	public static final String TABLE_ADDRESS_CONFIG = "address_config";
	
	/**
	 * Contract
	 */
	public static final String TABLE_CONTRACT = "contract";
	public static final String TABLE_CONTRACT_MODULE = "contract_module";
	public static final String TABLE_CONTRACT_LIMIT_PERIOD = "contract_limit_period";
	public static final String TABLE_CONTRACT_LIMIT_MANAGE = "contract_limit_manage";
	
	public static final String TABLE_CONTRACT_LIMIT_MANAGE_MODE = "contract_limit_manage_mode";
	/**
	 * This log table puts log_ in front of the base name, while the parameter log tables below
	 * append _log, so its name cannot be built by adding a suffix.
	 */
	public static final String TABLE_CONTRACT_LIMIT_MANAGE_MODE_LOG = "log_contract_limit_manage_mode";
	
	public static final String TABLE_CONTRACT_PATTERN = "contract_pattern";
	public static final String TABLE_CONTRACT_PATTERN_MODULES = "contract_pattern_modules";
	public static final String TABLE_CONTRACT_PATTERN_SERVICES = "contract_pattern_services";
	
	/*
	 * Contract Parameters
	 */
	public static final String TABLE_CONTRACT_PARAMETERS_PREF = "contract_parameters_pref";
	
	/**
	 * The type number is part of each table name: 1 string, 2 address, 3 email, 4 servicing
	 * person, 5 boolean, 6 date, 7 list and 8 contract, while phone and multilist use a word in
	 * place of a number.
	 */
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_STRING = "contract_parameter_type_1";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_STRING_LOG = "contract_parameter_type_1_log"; 
	
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_ADDRESS = "contract_parameter_type_2";
	
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_EMAIL = "contract_parameter_type_3";
	/**
	 * The email type has a _mail table in addition to its value and _log tables.
	 */
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_EMAIL_MAIL = "contract_parameter_type_3_mail";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_EMAIL_LOG = "contract_parameter_type_3_log";
	
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_SERVICING_PERSON = "contract_parameter_type_4";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_SERVICING_PERSON_DIRECTORY = "contract_parameter_type_4_directory";
	
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_BOOLEAN = "contract_parameter_type_5";
	
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_DATE = "contract_parameter_type_6";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_DATE_LOG = "contract_parameter_type_6_log";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_LIST ="contract_parameter_type_7";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_LIST_VALUES ="contract_parameter_type_7_values";
	
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_CONTRACT = "contract_parameter_type_8";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_CONTRACT_LOG = "contract_parameter_type_8_log";
	
	/**
	 * Phone values have an _item table next to the main table, as well as a _log table.
	 */
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_PHONE = "contract_parameter_type_phone";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_PHONE_ITEM = "contract_parameter_type_phone_item";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_PHONE_LOG = "contract_parameter_type_phone_log";
	
	/**
	 * Multilist uses four tables (main, _log, _item and _values), while the numbered list type has
	 * only main and _values.
	 */
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST = "contract_parameter_type_multilist";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST_LOG = "contract_parameter_type_multilist_log"; 
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST_ITEM = "contract_parameter_type_multilist_item";
	public static final String TABLE_CONTRACT_PARAMETER_TYPE_MULTILIST_VALUES = "contract_parameter_type_multilist_values";
	
	/**
	 * The constant is named NOTE but the table is contract_comment, so search for both words when
	 * tracing its use.
	 */
	public static final String TABLE_CONTRACT_NOTE = "contract_comment";
	public static final String TABLE_CONTRACT_TARIFF = "contract_tariff";
	public static final String TABLE_CONTRACT_TARIFF_VARS = "contract_tariff_vars";
	public static final String TABLE_CONTRACT_LABEL_LINK = "contract_label_link";
	
	/*
	 * Tariff Plan
	 */
	public static final String TABLE_TARIFF_PLAN = "tariff_plan";
	public static final String TABLE_TARIFF_VARS = "tariff_vars";
	public static final String TABLE_TARIFF_VARS_VALUE = "tariff_vars_value";

	/**
	 * module_tariff_tree has no tariff_ prefix, although it is grouped with the tariff tables.
	 */
	public static final String TABLE_MODULE_TARIFF_TREE = "module_tariff_tree";
	
	/*
	 * Objects
	 */
	public static final String TABLE_OBJECT = "object";
	/**
	 * The object string table follows an object_param_value_ pattern rather than the
	 * parameter_type_ pattern of contract tables, so its name cannot be built by swapping contract
	 * for object.
	 */
	public static final String TABLE_OBJECT_PARAMETER_TYPE_STRING = "object_param_value_text";
}
