-- Tables that the server's code reads and writes, with the rows it needs to start.

CREATE TABLE module_config (
  mid INT NOT NULL,
  param VARCHAR(255) NOT NULL,
  value TEXT,
  PRIMARY KEY (mid, param)
);

CREATE TABLE user (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  login VARCHAR(255) NOT NULL UNIQUE,
  pswd VARCHAR(64) NOT NULL DEFAULT '',
  name VARCHAR(255) NOT NULL DEFAULT '',
  description TEXT,
  email VARCHAR(255) NOT NULL DEFAULT '',
  status INT NOT NULL DEFAULT 0,
  role_id INT NOT NULL DEFAULT 0,
  contract_cid INT NOT NULL DEFAULT 0,
  contract_pid INT NOT NULL DEFAULT 0
);

CREATE TABLE contract_group (
  id INT NOT NULL PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  enable TINYINT(1) NOT NULL DEFAULT 1,
  editable TINYINT(1) NOT NULL DEFAULT 1,
  comment TEXT
);

-- Issue 3 (contract core): tables that the first-commit files of /tmp/issue3_files.txt read or
-- write, with only the columns and types their SQL uses. Tables already in data/schema.sql
-- (user, module_config, contract_group) are not repeated.
--
-- Per-module names: none of the 32 files builds a table name from a module id or a month.
-- The DAOs that take a module id (AbstractDaoConstant(con, name, 0), AbstractDirectoryIdDao(con,
-- "contract_parameters_pref", 0), AbstractIdDao(con, "contract_search_implementation", 0, null))
-- are all built with module id 0 (the kernel) and no date, and their SQL also names the same
-- tables literally, so the kernel's tables carry the plain names below.
--
-- Defaults: MariaDB runs in STRICT_TRANS_TABLES mode, so a NOT NULL column that some INSERT of
-- these files leaves out has a DEFAULT (e.g. INSERT INTO contract SET title=?, date1=?, pswd=?).
-- ===================================================================== contract
-- ContractDao (getFromRS, updateImpl, createFromPattern, list, sub-contracts, close, titles),
-- CustomerDao.getCustomerContracts, BalanceDao/BalanceUtils (contract.scid, sub_mode, gr),
-- LimitManager (closesumma), ObjectDao.getSuperObjectList; name: Constants.TABLE_CONTRACT.
CREATE TABLE contract (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  gr BIGINT NOT NULL DEFAULT 0,
  title VARCHAR(255) NOT NULL,
  title_pattern_id INT NOT NULL DEFAULT 0,
  pswd VARCHAR(255),
  date1 DATE,
  date2 DATE,
  `mode` TINYINT NOT NULL DEFAULT 0,
  closesumma DECIMAL(15,2) NOT NULL DEFAULT 0,
  pgid INT NOT NULL DEFAULT 0,
  fc TINYINT NOT NULL DEFAULT 0,
  `comment` TEXT,
  del TINYINT(1) NOT NULL DEFAULT 0,
  scid INT NOT NULL DEFAULT 0,
  sub_list TEXT NOT NULL DEFAULT '',
  sub_mode TINYINT NOT NULL DEFAULT 0,
  `status` TINYINT NOT NULL DEFAULT 0,
  status_date DATE,
  domainId INT NOT NULL DEFAULT 0
);

-- ContractDao.updateMode: INSERT INTO log_contract_mode VALUES ( now(), uid, mode, cid ).
-- Positional insert: the column order matters; names follow log_contract_limit_manage_mode.
CREATE TABLE log_contract_mode (
  dt DATETIME NOT NULL,
  uid INT NOT NULL,
  `mode` TINYINT NOT NULL,
  cid INT NOT NULL
);

-- ContractDao.updateFace: INSERT INTO log_contract_face VALUES ( now(), uid, fc, cid ).
-- Positional insert: the column order matters.
CREATE TABLE log_contract_face (
  dt DATETIME NOT NULL,
  uid INT NOT NULL,
  fc TINYINT NOT NULL,
  cid INT NOT NULL
);

-- ContractModuleManager, ContractDao.createFromPattern; name: Constants.TABLE_CONTRACT_MODULE.
CREATE TABLE contract_module (
  cid INT NOT NULL,
  mid INT NOT NULL,
  PRIMARY KEY (cid, mid)
);

-- ContractServiceDao, ContractDao.createFromPattern and changeDate2.
CREATE TABLE contract_service (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  sid INT NOT NULL,
  date1 DATE,
  date2 DATE,
  `comment` VARCHAR(255)
);

-- ServiceDao; ContractServiceDao (join for module and title in "SELECT contract_service.*,
-- service.title ... WHERE cid=?").
CREATE TABLE service (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mid INT NOT NULL,
  title VARCHAR(255) NOT NULL,
  isusing TINYINT(1) NOT NULL DEFAULT 1,
  unit INT NOT NULL DEFAULT 0,
  config TEXT,
  active_date_from DATE,
  active_date_to DATE
);

-- name: Constants.TABLE_CONTRACT_TARIFF. ContractTariffDao: replaced_from - the row that a customer's
-- tariff change replaced (NULL - none).
CREATE TABLE contract_tariff (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  tpid INT NOT NULL,
  date1 DATE,
  date2 DATE,
  pos INT NOT NULL DEFAULT 0,
  tariff_group_id INT NOT NULL DEFAULT 0,
  emid INT NOT NULL DEFAULT 0,
  eid INT NOT NULL DEFAULT 0,
  `comment` TEXT NULL,
  replaced_from INT NULL
);

-- ContractTariffDao: the values of tariff variables in a contract's tariff row.
CREATE TABLE contract_tariff_vars (
  tariff_var_id INT NOT NULL,
  contract_tariff_id INT NOT NULL,
  value TEXT NULL,
  PRIMARY KEY (tariff_var_id, contract_tariff_id)
);

-- ContractServiceImpl.addGlobalContractTariffPlansInfo; name: Constants.TABLE_TARIFF_PLAN.
-- TariffPlanDao: the plan, its filter (contract_label_ids, face, pattern) and its tariff tree.
CREATE TABLE tariff_plan (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  title_web VARCHAR(255) NULL,
  actual TINYINT(1) NOT NULL DEFAULT 0,
  lm BIGINT NOT NULL DEFAULT 0,
  contract_label_ids TEXT NULL,
  face INT NOT NULL DEFAULT 0,
  pattern VARCHAR(255) NULL,
  config TEXT NULL,
  `comment` TEXT NULL,
  description TEXT NULL,
  tree_id INT NOT NULL DEFAULT 0
);

-- ContractDao.changeDate2; PersonalTariffManager: a contract's personal tariffs, each with its own
-- tariff tree.
CREATE TABLE contract_tree_link (
  cid INT NOT NULL,
  date2 DATE,
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255),
  date1 DATE,
  tree_id INT NOT NULL DEFAULT 0
);

-- ContractDao.changeDate2, ContractServiceImpl.addScriptsInfo, ContractScriptManager
-- (ContractScriptService).
CREATE TABLE contract_script (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  script_id INT NOT NULL,
  date1 DATE,
  date2 DATE,
  comment VARCHAR(255) NOT NULL DEFAULT ''
);

-- ContractServiceImpl.addScriptsInfo, ScriptManager, FunctionManager (the scripts' BeanShell text),
-- the directory actions (mode 15).
CREATE TABLE script (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  script TEXT
);

-- ContractDao.list and addLabelsWhereFilter, BalanceDao.accountClear/accountDetailClear,
-- BalanceUtils; name: Constants.TABLE_CONTRACT_LABEL_LINK.
CREATE TABLE contract_label_link (
  contract_id INT NOT NULL,
  label_id INT NOT NULL,
  PRIMARY KEY (contract_id, label_id)
);

-- ContractNoteDao; name: Constants.TABLE_CONTRACT_NOTE.
CREATE TABLE contract_comment (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  dt DATETIME NOT NULL,
  uid INT NOT NULL,
  subject VARCHAR(255),
  `comment` TEXT,
  visibled TINYINT(1) NOT NULL DEFAULT 0
);

-- ContractPatternNamedNumberDao (a failed insert is reported as a duplicate title).
CREATE TABLE contract_pattern_named_numbers (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL UNIQUE,
  `comment` TEXT,
  ln INT NOT NULL DEFAULT 0,
  count_number INT NOT NULL DEFAULT 0
);

-- ContractCommentPatternDao, ContractDao.updateContractComment (through the DAO).
CREATE TABLE contract_comment_patterns (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  pat TEXT
);

-- BGGeneratorDao (ContractDao.createFromPattern reads the name pattern through it).
CREATE TABLE counter_generator (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  pattern TEXT,
  sequence_id INT NOT NULL DEFAULT 0,
  generator_type VARCHAR(255) NOT NULL
);

-- ContractSearchableDao (AbstractIdDao with module id 0 and no date).
CREATE TABLE contract_search_implementation (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  implClass VARCHAR(255) NOT NULL,
  moduleTitle VARCHAR(255),
  moduleId INT NOT NULL DEFAULT 0,
  `enable` TINYINT NOT NULL DEFAULT 0
);

-- WebMenuDao (`default` and title written together; id from generated keys).
CREATE TABLE web_menu (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `default` TINYINT(1) NOT NULL DEFAULT 0,
  title VARCHAR(255) NOT NULL,
  data TEXT
);

-- WebMenuDao (delete-then-insert keeps one menu per contract), ContractDao.createFromPattern.
CREATE TABLE contract_web_menu (
  contract_id INT NOT NULL PRIMARY KEY,
  web_menu_id INT NOT NULL
);

-- ContractNotificationDao: the contracts' notifications that the customers' web action
-- ActionNotification lists, shows (marking them read) and deletes.
CREATE TABLE contract_notification (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  dt DATETIME,
  title VARCHAR(255) NOT NULL DEFAULT '',
  text TEXT,
  is_read TINYINT(1) NOT NULL DEFAULT 0
);

-- NewsManager (WebApi.newsList): news for all contracts (cid=0) or for one contract.
CREATE TABLE news (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL DEFAULT 0,
  dt DATETIME NOT NULL,
  title VARCHAR(255) NOT NULL,
  body TEXT
);

-- CardDao: the cards of a card module instance (card_<module id>; module 1's here): status 0 -
-- locked, 1 - not activated, 2 - activated for a login (AbstractRadiusProcessor, card.module.id,
-- which makes a contract from pattern_id), 3 - activated for the balance (ActionCardPayment turns
-- the card into a payment of type pt for a contract with service sid).
CREATE TABLE card_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  code VARCHAR(32) NOT NULL UNIQUE,
  pin VARCHAR(255),
  series_id INT NOT NULL DEFAULT 0,
  type INT NOT NULL DEFAULT 0,
  pattern_id INT NOT NULL DEFAULT 0,
  date1 DATE,
  date2 DATE,
  status TINYINT NOT NULL DEFAULT 1,
  sid INT NOT NULL DEFAULT 0,
  pt INT NOT NULL DEFAULT 0,
  summa BIGINT NOT NULL DEFAULT 0,
  cid INT NOT NULL DEFAULT 0,
  activate_date DATE
);

-- name: Constants.TABLE_CONTRACT_PARAMETERS_PREF.
CREATE TABLE contract_parameters_pref (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  pt INT NOT NULL,
  sort INT NOT NULL DEFAULT 0,
  flags TINYINT NOT NULL DEFAULT 0,
  script TEXT
);

-- ContractParameterGroupDao, ContractParameterGroupNameDao: the groups' names.
CREATE TABLE contract_parameter_group_name (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT ''
);

-- ContractParameterGroupAttrDao (members of a parameter group: gid -> pid).
CREATE TABLE contract_parameter_group (
  gid INT NOT NULL,
  pid INT NOT NULL,
  PRIMARY KEY (gid, pid)
);

-- Parameter value tables (Constants.TABLE_CONTRACT_PARAMETER_TYPE_*), one value per contract and
-- parameter. They must have no id/title/comment/status/date columns: ContractDao.getContractByTextParameter
-- reads "SELECT * FROM contract_parameter_type_1 AS p LEFT JOIN contract AS c" by column name.
-- Type 1 (string): ContractDao.searchContractByParameterText, getContractByTextParameter,
-- getContractIdByTextParameter, getContractForTextlikeParamValue.
CREATE TABLE contract_parameter_type_1 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TEXT,
  PRIMARY KEY (cid, pid)
);

-- Type 2 (address): ContractDao.searchContractByParameterAddress.
CREATE TABLE contract_parameter_type_2 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  hid INT NOT NULL DEFAULT 0,
  flat VARCHAR(255),
  room VARCHAR(255),
  address TEXT,
  pod INT DEFAULT 0,
  floor INT DEFAULT 0,
  comment VARCHAR(255) DEFAULT NULL,
  format_key VARCHAR(45) DEFAULT '',
  PRIMARY KEY (cid, pid)
);

-- Type 3 (e-mail): ContractDao.searchContractByParameterEmail, getContractForTextlikeParamValue.
CREATE TABLE contract_parameter_type_3 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  email TEXT,
  PRIMARY KEY (cid, pid)
);

-- Type 6 (date): ContractDao.searchContractByParameterDate.
CREATE TABLE contract_parameter_type_6 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val DATE,
  PRIMARY KEY (cid, pid)
);

-- Type 7 (list, val = list value id): ContractDao.searchContractByParameterList.
CREATE TABLE contract_parameter_type_7 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val INT NOT NULL,
  custom_value VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (cid, pid)
);

-- List values of type 7 parameters: ContractDao.searchContractByParameterList,
-- ContractParameterListItemDao.
CREATE TABLE contract_parameter_type_7_values (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  pid INT NOT NULL,
  title VARCHAR(255) NOT NULL,
  inUse TINYINT(1) NOT NULL DEFAULT 1
);

-- Type 8 (contract, val = contract id): ContractDao.list (user restricted to one contract).
CREATE TABLE contract_parameter_type_8 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val INT NOT NULL,
  PRIMARY KEY (cid, pid)
);

-- Phone items (several per contract and parameter): ContractDao.searchContractByParameterPhone
-- (both forms), getContractForTextlikeParamValue.
CREATE TABLE contract_parameter_type_phone_item (
  cid INT NOT NULL,
  pid INT NOT NULL,
  phone VARCHAR(255) NOT NULL,
  n INT NOT NULL,
  comment VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (cid, pid, n)
);

-- Multilist items (several values per contract and parameter): ContractDao.searchContractByParameterMultiList.
CREATE TABLE contract_parameter_type_multilist_item (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val INT NOT NULL,
  PRIMARY KEY (cid, pid, val)
);

-- Multilist values: ContractDao.searchContractByParameterMultiList,
-- ContractParameterMultiListItemDao.
CREATE TABLE contract_parameter_type_multilist_values (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  pid INT NOT NULL,
  title VARCHAR(255) NOT NULL,
  inUse TINYINT(1) NOT NULL DEFAULT 1
);

-- HouseDao, AddressManager, DirectoryServiceImpl.addressHouseDelete (name: Constants.TABLE_ADDRESS_HOUSE).
CREATE TABLE address_house (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  street_id INT NOT NULL,
  areaid INT NOT NULL DEFAULT 0,
  quarterid INT NOT NULL DEFAULT 0,
  house INT NOT NULL DEFAULT 0,
  frac VARCHAR(255) NOT NULL DEFAULT '',
  box_index VARCHAR(255) DEFAULT NULL,
  amount INT NOT NULL DEFAULT 0,
  pod_count INT NOT NULL DEFAULT 0,
  comment VARCHAR(255) DEFAULT NULL
);

-- The address directories (CountryDao, CityDao, AreaDao, QuarterDao, StreetDao,
-- DirectoryServiceImpl.addressDirectoryDelete) and the parameters of their records (ParameterDao).
CREATE TABLE address_country (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE address_city (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  country_id INT NOT NULL DEFAULT 0,
  title VARCHAR(255) NOT NULL DEFAULT '',
  title_prefix VARCHAR(255) DEFAULT '',
  title_suffix VARCHAR(255) DEFAULT ''
);

CREATE TABLE address_area (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cityid INT NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  title_prefix VARCHAR(255) DEFAULT '',
  title_suffix VARCHAR(255) DEFAULT ''
);

CREATE TABLE address_quarter (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cityid INT NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  title_prefix VARCHAR(255) DEFAULT '',
  title_suffix VARCHAR(255) DEFAULT ''
);

-- p_index: the post index of all the houses of the street (StreetDao.getPostIndex).
CREATE TABLE address_street (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cityid INT NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  title_prefix VARCHAR(255) DEFAULT '',
  title_suffix VARCHAR(255) DEFAULT '',
  p_index VARCHAR(255) DEFAULT NULL
);

CREATE TABLE address_config (
  table_id VARCHAR(64) NOT NULL,
  record_id INT NOT NULL,
  `key` VARCHAR(255) NOT NULL,
  value TEXT,
  PRIMARY KEY (table_id, record_id, `key`)
);

-- HouseCoordinatesDao.
CREATE TABLE address_house_coordinates (
  house_id INT NOT NULL PRIMARY KEY,
  latitude DOUBLE NOT NULL,
  longitude DOUBLE NOT NULL
);

-- EntitySpecDao: entity specifications (the EntitySpec directory of generic entities, such as
-- products with the module setting productSpec.entitySpecId).
CREATE TABLE entity_spec (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

-- EntitySpecAttrDao: the attribute directory and the links of entity specifications to it.
CREATE TABLE entity_spec_attr (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  `type` INT NOT NULL DEFAULT 0,
  comment VARCHAR(255) DEFAULT NULL
);

CREATE TABLE entity_spec_attr_link (
  entitySpecId INT NOT NULL,
  entitySpecAttrId INT NOT NULL,
  pos INT NOT NULL DEFAULT 0,
  PRIMARY KEY (entitySpecId, entitySpecAttrId)
);

-- EntitySpecAttrListItemDao: the items of list attributes.
CREATE TABLE entity_spec_attr_list (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  entitySpecAttrId INT NOT NULL,
  title VARCHAR(255) NOT NULL
);

-- TariffOptionGroupDao.
CREATE TABLE tariff_option_group (
  id VARCHAR(64) NOT NULL PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT ''
);

-- ===================================================================== dynamic code
-- DynamicCodeDao (DynamicCodeServiceImpl): compiled dynamic classes.
CREATE TABLE dynamic_code (
  class_name VARCHAR(255) NOT NULL PRIMARY KEY,
  data LONGBLOB
);

-- DynamicCodeDao.getActualClassesByInterface: the interfaces each dynamic class implements
-- (CustomerParameterProviderServiceImpl finds further providers through it).
CREATE TABLE dynamic_code_interface (
  class_name VARCHAR(255) NOT NULL,
  interface_name VARCHAR(255) NOT NULL,
  PRIMARY KEY (class_name, interface_name)
);

-- CustomTemplateDao (id from generated keys).
CREATE TABLE custom_template (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255),
  text TEXT,
  user_id INT NOT NULL DEFAULT 0
);

-- ===================================================================== scripts
-- EventScriptLinkDao (EventScriptService, EventScriptManager): links of events to scripts.
CREATE TABLE event_script_link (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT '',
  enable TINYINT(1) NOT NULL DEFAULT 1,
  script_id INT NOT NULL DEFAULT 0,
  event_key VARCHAR(255) NOT NULL DEFAULT '',
  class_name VARCHAR(255) NOT NULL DEFAULT ''
);

-- EventTypeDao: the events that scripts can be linked to; mid "0" is the kernel, event_id the
-- event's class (a number for older events).
CREATE TABLE script_event_type (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mid VARCHAR(32) NOT NULL DEFAULT '0',
  event_id VARCHAR(255) NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  event_mode INT NOT NULL DEFAULT 0
);

INSERT INTO script_event_type (mid, event_id, title) VALUES
  ('0', 'ru.seltevo.bgbilling.kernel.contract.balance.server.event.PaymentEvent', 'Платёж'),
  ('0', 'ru.seltevo.bgbilling.kernel.contract.balance.server.event.ContractBalanceChangedEvent', 'Изменение баланса договора'),
  ('0', 'ru.seltevo.bgbilling.kernel.event.events.ContractCreatedEvent', 'Договор создан'),
  ('0', 'ru.seltevo.bgbilling.kernel.event.events.GetAdditionalActionListEvent', 'Дополнительные действия договора: список'),
  ('0', 'ru.seltevo.bgbilling.kernel.event.events.GetAdditionalWebActionListEvent', 'Дополнительные действия договора в кабинете: список'),
  ('0', 'ru.seltevo.bgbilling.kernel.event.events.AdditionalActionEvent', 'Дополнительное действие договора');

-- GlobalScriptLinkDao.
CREATE TABLE global_script_link (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT '',
  class_name VARCHAR(255) NOT NULL DEFAULT ''
);

-- GlobalScriptManager (the XML action DeleteGlobalScript): global scripts.
CREATE TABLE global_script (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY
);

-- ScriptBackupDao: copies of scripts' text; type is ScriptType's code, a copy's title is unique
-- for its script.
CREATE TABLE script_backup (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  script_id INT NOT NULL,
  type INT NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  script TEXT,
  user_id INT NOT NULL DEFAULT 0,
  comment VARCHAR(255) NOT NULL DEFAULT '',
  change_time TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP,
  UNIQUE KEY (script_id, type, title)
);

-- ScriptLibraryDao (includeBGBS): script libraries by name.
CREATE TABLE script_library (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  script TEXT
);

-- ContractScriptLogDao (EventScriptManager writes, ContractScriptService reads): the pattern of the
-- monthly tables log_function_process_yyyyMM of scripts run for contracts, made on first write.
CREATE TABLE log_function_process (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  dt DATETIME NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  data TEXT
);

-- GlobalScriptLogDao (GlobalScriptLogManager): the pattern of the monthly tables
-- log_gscript_process_yyyyMM of global scripts, made on first write.
CREATE TABLE log_gscript_process (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dt DATETIME NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  data TEXT
);

-- ===================================================================== objects
-- ObjectDao, ContractDao.createFromPattern/changeDate2/searchContractByobjectParameterText,
-- ContractServiceImpl.addContractObjectsInfo; name: Constants.TABLE_OBJECT.
CREATE TABLE object (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  `status` INT NOT NULL DEFAULT 0,
  title VARCHAR(255),
  type_id INT NOT NULL,
  date1 DATE,
  date2 DATE,
  pos INT NOT NULL DEFAULT 0
);

-- ContractDao.searchContractByobjectParameterText; name: Constants.TABLE_OBJECT_PARAMETER_TYPE_STRING.
CREATE TABLE object_param_value_text (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  `value` TEXT,
  PRIMARY KEY (object_id, param_id)
);

-- ===================================================================== products and resources
-- ProductSpecDao (ProductService): product specifications, a tree through parentId ordered by
-- sort; the id sets are comma-separated; data is a JSON document (activationModes, modeId,
-- nPayServiceId).
CREATE TABLE inv_product_spec (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  entityId INT NOT NULL DEFAULT 0,
  moduleId INT NOT NULL DEFAULT 0,
  parentId INT NOT NULL DEFAULT 0,
  sort INT NOT NULL DEFAULT 0,
  periodic TINYINT(1) NOT NULL DEFAULT 0,
  title VARCHAR(255) NOT NULL,
  identifier VARCHAR(255),
  tariffIds TEXT,
  contractLabels TEXT,
  comment TEXT,
  description TEXT,
  dateFrom DATE,
  dateTo DATE,
  depends TEXT,
  incompatible TEXT,
  hideForCustomer TINYINT(1) NOT NULL DEFAULT 0,
  hideForContractLabels TEXT,
  hideForContractGroupsMode INT NOT NULL DEFAULT 0,
  activationByCustomer TINYINT(1) NOT NULL DEFAULT 0,
  deactivationByCustomer TINYINT(1) NOT NULL DEFAULT 0,
  notRealtime TINYINT(1) NOT NULL DEFAULT 0,
  priority INT NOT NULL DEFAULT 0,
  data TEXT NOT NULL
);

-- ProductSpecDao.getByIdentifier: the generic entity a specification refers to (entityId).
CREATE TABLE entity (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  entitySpecId INT NOT NULL DEFAULT 0,
  title VARCHAR(255)
);

-- ProductSpecActivationModeDao: activation modes, and the modes of a specification that keeps
-- none in its data (link).
CREATE TABLE inv_product_spec_activation_mode (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255)
);

CREATE TABLE inv_product_spec_activation_mode_link (
  productSpecId INT NOT NULL,
  modeId INT NOT NULL,
  dateFrom DATE,
  dateTo DATE
);

-- ProductSpecServiceLinkDao, ProductSpecMap: the services a specification gives.
CREATE TABLE inv_product_spec_service_link (
  productSpecId INT NOT NULL,
  serviceSpecId INT NOT NULL,
  dateFrom DATE,
  dateTo DATE
);

-- ProductDao: products of contracts.
CREATE TABLE inv_product (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  contractId INT NOT NULL,
  accountId INT NOT NULL DEFAULT 0,
  productSpecId INT NOT NULL,
  timeFrom DATETIME,
  timeTo DATETIME,
  deviceState INT NOT NULL DEFAULT 0
);

-- ProductPeriodDao: subscription periods of products (userId: who wrote the period).
CREATE TABLE inv_product_period (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  productId INT NOT NULL,
  productSpecId INT NOT NULL,
  contractId INT NOT NULL,
  accountId INT NOT NULL DEFAULT 0,
  timeFrom DATETIME,
  timeTo DATETIME,
  userId INT NOT NULL DEFAULT 0
);

-- ServiceDao (ServiceService): services of contracts given by their products.
CREATE TABLE inv_service (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  contractId INT NOT NULL,
  accountId INT NOT NULL DEFAULT 0,
  productId INT NOT NULL,
  serviceSpecId INT NOT NULL,
  timeFrom DATETIME,
  timeTo DATETIME,
  deviceState INT NOT NULL DEFAULT 0
);

-- IpResourceDao, IpResourceSubscriptionDao (ResourceService of module 1): address ranges, and
-- the ranges subscribers take in them (addresses as bytes, compared as binary).
CREATE TABLE inv_ip_resource_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  categoryId INT NOT NULL DEFAULT 0,
  addressFrom VARBINARY(16),
  addressTo VARBINARY(16),
  dateFrom DATE,
  dateTo DATE
);

CREATE TABLE inv_ip_resource_subscription_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  ipResourceId INT NOT NULL,
  addressFrom VARBINARY(16) NOT NULL,
  addressTo VARBINARY(16) NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  subscriberId INT NOT NULL DEFAULT 0,
  subscriberTitle VARCHAR(255)
);

-- PhoneResourceSubscriptionDao (ResourceService of module 1): numbers subscribers take.
CREATE TABLE inv_phone_resource_subscription_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  phoneResId INT NOT NULL,
  phone BIGINT NOT NULL,
  dateFrom DATE,
  dateTo DATE,
  subscriberId INT NOT NULL DEFAULT 0,
  subscriberTitle VARCHAR(255)
);

-- TvAccountDao (ProductService.productDelete of an active product of a spec in mode 1): the TV
-- module's accounts of module 1.
CREATE TABLE tv_account_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  deviceId INT NOT NULL DEFAULT 0
);

-- NumberResourceUseManager (NumberResourceService): uses of number resources by contracts and
-- their reserves; rewritten as a whole for a resource, read in the order of date1, id.
CREATE TABLE number_resource_use (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  resource_id INT NOT NULL,
  cid INT NOT NULL DEFAULT 0,
  date1 DATETIME,
  date2 DATETIME,
  date_reserve DATETIME,
  comment VARCHAR(255),
  uid INT NOT NULL DEFAULT 0
);

-- ===================================================================== customers
-- CustomerDao (id from generated keys; data is the customer's JSON document).
CREATE TABLE customer (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  `type` VARCHAR(255) NOT NULL,
  data TEXT NOT NULL
);

-- CustomerDao (field history; old=0 marks the current value, the insert leaves old out).
CREATE TABLE customer_log (
  customer_id INT NOT NULL,
  update_time DATETIME NOT NULL,
  user_id INT NOT NULL,
  field_key VARCHAR(255) NOT NULL,
  field_uuid VARCHAR(255) NOT NULL DEFAULT '',
  field_value TEXT,
  old TINYINT(1) NOT NULL DEFAULT 0
);

-- CustomerDao, ContractCommentPatternDao (through CustomerDao.getCustomerLink); the inserts leave
-- account out.
CREATE TABLE customer_link (
  customer_id INT NOT NULL,
  contract_id INT NOT NULL,
  date_from DATETIME,
  date_to DATETIME,
  account BIGINT NOT NULL DEFAULT 0
);

-- CustomerDao.customerAccount* (account read back through generated keys as a long; no id
-- column: "SELECT * FROM customer_account AS ca LEFT JOIN customer AS c" reads c's id by name).
CREATE TABLE customer_account (
  account BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  customer_id INT NOT NULL DEFAULT 0,
  user_id INT NOT NULL DEFAULT 0
);

-- ON DUPLICATE KEY UPDATE / REPLACE INTO rely on the key (yy, mm, cid, sid); amounts keep up to
-- 5 decimals ("contract_account accepts up to five").
CREATE TABLE contract_account (
  yy INT NOT NULL,
  mm INT NOT NULL,
  cid INT NOT NULL,
  sid INT NOT NULL,
  summa DECIMAL(15,5) NOT NULL DEFAULT 0,
  PRIMARY KEY (yy, mm, cid, sid)
);

-- BalanceDao (getContractAccountDetailList, addContractAccountDetail, remove/clean/clear).
CREATE TABLE contract_account_detail (
  contract_id INT NOT NULL,
  object_id INT NOT NULL DEFAULT 0,
  service_id INT NOT NULL,
  contract_tariff_id INT NOT NULL DEFAULT 0,
  entity_module_id INT NOT NULL DEFAULT 0,
  entity_id INT NOT NULL DEFAULT 0,
  entity_title VARCHAR(255),
  date_from DATETIME,
  date_to DATETIME,
  `comment` VARCHAR(255),
  cost DECIMAL(15,5) NOT NULL DEFAULT 0,
  amount DECIMAL(15,5) NOT NULL DEFAULT 1,
  `sum` DECIMAL(15,5) NOT NULL DEFAULT 0
);

-- BalanceDao, BalanceUtils, ContractDao.addSub/getRecalculateDate, ContractServiceImpl (through
-- BalanceDao). summa1 incoming saldo, summa2 payments, summa3 accounts, summa4 charges; the
-- inserts write only some of them, so each defaults to 0 (two decimals: "Scale must be <=2").
CREATE TABLE contract_balance (
  yy INT NOT NULL,
  mm INT NOT NULL,
  cid INT NOT NULL,
  summa1 DECIMAL(15,2) NOT NULL DEFAULT 0,
  summa2 DECIMAL(15,2) NOT NULL DEFAULT 0,
  summa3 DECIMAL(15,2) NOT NULL DEFAULT 0,
  summa4 DECIMAL(15,2) NOT NULL DEFAULT 0,
  PRIMARY KEY (cid, yy, mm)
);

-- PaymentDao, BalanceUtils (sum of payments), LimitManager (through PaymentDao). lm is the
-- row's change time read by getFromRS; create_datetime is set with NOW() on every write.
CREATE TABLE contract_payment (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dt DATE NOT NULL,
  cid INT NOT NULL,
  pt INT NOT NULL,
  uid INT NOT NULL,
  summa DECIMAL(15,2) NOT NULL,
  `comment` TEXT,
  data TEXT,
  module_id INT,
  transaction_id VARCHAR(255),
  create_datetime DATETIME,
  lm TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

-- PaymentDao.deleteImpl/deletePaymentsById: "INSERT INTO contract_payment_deleted SELECT * FROM
-- contract_payment", so the same columns in the same order (id copied, not generated).
CREATE TABLE contract_payment_deleted (
  id INT NOT NULL PRIMARY KEY,
  dt DATE NOT NULL,
  cid INT NOT NULL,
  pt INT NOT NULL,
  uid INT NOT NULL,
  summa DECIMAL(15,2) NOT NULL,
  `comment` TEXT,
  data TEXT,
  module_id INT,
  transaction_id VARCHAR(255),
  create_datetime DATETIME,
  lm TIMESTAMP NULL
);

-- ChargeDao, ChargeManager, BalanceUtils.updateBalance (sum of charges by month).
CREATE TABLE contract_charge (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  pt INT NOT NULL DEFAULT 0,
  dt DATE NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  summa DECIMAL(15,2) NOT NULL,
  `comment` TEXT,
  lm TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP
);

-- PaymentTypeDao: a tree of types through up; type 1 is a group; flag=1 is not editable.
CREATE TABLE contract_payment_types (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT '',
  up INT NOT NULL DEFAULT 0,
  type TINYINT NOT NULL DEFAULT 0,
  flag TINYINT(1) NOT NULL DEFAULT 0
);

-- ChargeTypeDao: the same tree as payment types; payback=1 marks a refund.
CREATE TABLE contract_charge_types (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT '',
  up INT NOT NULL DEFAULT 0,
  type TINYINT NOT NULL DEFAULT 0,
  flag TINYINT(1) NOT NULL DEFAULT 0,
  payback TINYINT(1) NOT NULL DEFAULT 0
);

-- PaymentInfoDao: one row for each key of a payment's info.
CREATE TABLE payment_info (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  payment_id INT NOT NULL,
  `key` VARCHAR(255) NOT NULL,
  value TEXT,
  KEY payment_id (payment_id)
);

-- ===================================================================== payment registers
-- RegisterManager (IntegrationService): registers loaded from files by a load pattern; INSERT ... SET
-- with the id from generated keys.
CREATE TABLE payment_register (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  date DATE,
  title VARCHAR(255),
  load_time DATETIME,
  count INT NOT NULL DEFAULT 0,
  errorCount INT NOT NULL DEFAULT 0,
  summa DECIMAL(15,2) NOT NULL DEFAULT 0,
  processed TINYINT NOT NULL DEFAULT 0,
  process_time DATETIME,
  load_log TEXT,
  ptitle VARCHAR(255),
  regtype INT NOT NULL DEFAULT 0
);

-- RegisterItemManager: a register's rows; balance_item_id is the payment or charge made from the row,
-- params its extra payment parameters as a JSON object.
CREATE TABLE payment_register_item (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  rid INT NOT NULL,
  cid INT NOT NULL,
  dt DATE,
  summa DECIMAL(15,2) NOT NULL,
  type_id INT NOT NULL,
  `comment` TEXT,
  balance_item_id INT NOT NULL DEFAULT 0,
  params TEXT NOT NULL,
  KEY rid (rid)
);

-- ===================================================================== limits
-- ContractLimitLogManager, LimitManager (through it); AbstractIdDao, hence id.
CREATE TABLE log_contract_limit (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dt DATETIME NOT NULL,
  uid INT NOT NULL,
  nvalue DECIMAL(15,2),
  cid INT NOT NULL,
  `comment` TEXT,
  days INT NOT NULL DEFAULT 0
);

-- LimitManager (move tasks; id from generated keys; status holds a ContractLimitAvtoStatus code
-- written with setString); name: Constants.TABLE_CONTRACT_LIMIT_PERIOD.
CREATE TABLE contract_limit_period (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  dt DATE NOT NULL,
  uid INT NOT NULL,
  `value` DECIMAL(15,2) NOT NULL,
  `status` VARCHAR(255) NOT NULL
);

-- LimitManager (client limit lowerings; clp_id is set to NULL on payoff; the insert leaves pids
-- and rest out, and clientPaymentEvent adds rest); name: Constants.TABLE_CONTRACT_LIMIT_MANAGE.
CREATE TABLE contract_limit_manage (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  clp_id INT,
  summ DECIMAL(15,2) NOT NULL,
  date1 DATETIME,
  date2 DATETIME,
  `status` INT NOT NULL DEFAULT 0,
  pids VARCHAR(255) NOT NULL DEFAULT '',
  rest DECIMAL(15,2) NOT NULL DEFAULT 0
);

-- name: Constants.TABLE_CONTRACT_LIMIT_MANAGE_MODE.
CREATE TABLE contract_limit_manage_mode (
  cid INT NOT NULL PRIMARY KEY,
  `mode` INT NOT NULL DEFAULT 0,
  cnt INT NOT NULL DEFAULT 0
);

-- name: Constants.TABLE_CONTRACT_LIMIT_MANAGE_MODE_LOG.
CREATE TABLE log_contract_limit_manage_mode (
  dt DATETIME NOT NULL,
  uid INT NOT NULL,
  `mode` INT NOT NULL,
  cid INT NOT NULL
);

-- ===================================================================== tasks
-- BGFutureTaskDao, contract Module (BGFutureTaskEvent listener).
CREATE TABLE task_future (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  start_time DATETIME NOT NULL,
  module_id INT NOT NULL DEFAULT 0,
  `type` VARCHAR(255) NOT NULL,
  task_status INT NOT NULL,
  entity_type VARCHAR(255) NOT NULL,
  entity_id INT NOT NULL,
  data TEXT,
  create_time DATETIME,
  create_user_id INT NOT NULL DEFAULT 0
);

-- RunTaskDataManager (queue of serialized RunTask objects; executed=0 waiting, 1 taken),
-- ContractCommentPatternDao (addTask through it), Scheduler and SchedulerDao (a finished task's
-- row deleted).
CREATE TABLE scheduled_task_run (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  data LONGBLOB NOT NULL,
  description TEXT,
  executed TINYINT(1) NOT NULL DEFAULT 0,
  start_time DATETIME
);

-- RunTaskDataManager.getCurrentPeriodic/clearCurrentPeriodic, SchedulerDao.getPeriodicTaskList.
CREATE TABLE scheduled_periodic_run (
  id INT NOT NULL PRIMARY KEY,
  description TEXT,
  amount INT NOT NULL DEFAULT 0
);

-- RunTaskDataManager.getTaskDataForReload (mm/dm/dw/hh/min are the schedule's masks, min read
-- with getLong; module_id is text such as "12" or "p12"; date1, date2, status are unqualified
-- in the query and so must exist in this table only), SchedulerDao (packages added with a new id).
CREATE TABLE scheduled_tasks (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mm INT NOT NULL DEFAULT 0,
  dm INT NOT NULL DEFAULT 0,
  dw INT NOT NULL DEFAULT 0,
  hh INT NOT NULL DEFAULT 0,
  `min` BIGINT NOT NULL DEFAULT 0,
  dependent_tasks TEXT,
  class_id INT NOT NULL DEFAULT 0,
  class VARCHAR(255),
  module_id VARCHAR(255) NOT NULL,
  params TEXT,
  prior INT NOT NULL DEFAULT 0,
  `comment` TEXT,
  date1 DATE,
  date2 DATE,
  `status` TINYINT NOT NULL DEFAULT 0
);

-- RunTaskDataManager.getTaskDataForReload (class name by class_id).
CREATE TABLE scheduled_class (
  id INT NOT NULL PRIMARY KEY,
  class VARCHAR(255) NOT NULL
);

-- SchedulerDao: the scheduler's runs (start and finish in epoch milliseconds; task_id 0 - a queue
-- task of no package), written by Scheduler.
CREATE TABLE scheduled_task_log (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  task_id INT NOT NULL,
  start BIGINT NOT NULL,
  finish BIGINT NOT NULL,
  task_title TEXT
);

-- Type 5 (flag), EntityAttrBooleanDao: val.
CREATE TABLE contract_parameter_type_5 (
  cid INT NOT NULL,
  pid INT NOT NULL,
  val TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (cid, pid)
);

-- ContractLabelDao: labels; ids 2-65 mirror contract groups 0-63 (contract_group, issue 2).
CREATE TABLE contract_label (
  id INT NOT NULL PRIMARY KEY,
  title VARCHAR(255)
);

-- ContractStatusDao: status periods of contracts (object_id: of an object of the contract, 0 - of
-- the contract itself; deleteContractObjectStatus).
CREATE TABLE contract_status (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  object_id INT NOT NULL DEFAULT 0,
  status INT NOT NULL,
  date1 DATE NOT NULL,
  date2 DATE,
  comment TEXT
);

-- ContractStatusDao: who set which status; StatusLogDataSource reads it by contract and object
-- (object_id: as in contract_status).
CREATE TABLE contract_status_log (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  object_id INT NOT NULL DEFAULT 0,
  status INT NOT NULL,
  date1 DATE,
  date2 DATE,
  comment TEXT,
  uid INT NOT NULL,
  dt DATETIME NOT NULL
);

-- StatusCache: titles of contract statuses.
CREATE TABLE contract_status_list (
  id INT NOT NULL PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

-- The statuses' titles; 0 is a new contract's status.
INSERT INTO contract_status_list (id, title) VALUES (0, 'Активен'), (1, 'Приостановлен'), (2, 'Закрыт');

-- ContractTariffGroupDao: the tariff group of a contract; ActionWrapContract copies it by its
-- period.
CREATE TABLE contract_tariff_group (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  tariff_group_id INT NOT NULL,
  date1 DATE,
  date2 DATE
);

-- ContractPasswordLogDao: who changed a contract's password and when.
CREATE TABLE contract_password_log (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  dt DATETIME,
  cid INT NOT NULL,
  uid INT NOT NULL
);

-- PasswordManager: one-time passwords for password reset.
CREATE TABLE contract_password_once (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  contract_title VARCHAR(255),
  password VARCHAR(255) NOT NULL,
  expire DATETIME NOT NULL
);

-- Logins of a module instance, module 1's here: the call module's ModuleAuthImpl (login number or
-- alias, valid today, with its contract and password), LoginManager and CallRadiusProcessor
-- (status 1 - access allowed; a card's login is the card's number).
CREATE TABLE user_login_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  login BIGINT NOT NULL,
  pswd VARCHAR(255) NOT NULL DEFAULT '',
  cid INT NOT NULL,
  object_id INT NOT NULL DEFAULT 0,
  status TINYINT(1) NOT NULL DEFAULT 1,
  date1 DATE,
  date2 DATE,
  KEY login (login)
);

-- LoginManager.updateAliases (INSERT INTO user_alias_1 VALUES ( login id, alias )),
-- CallRadiusProcessor.getLogin: other names of logins.
CREATE TABLE user_alias_1 (
  login_id INT NOT NULL,
  login_alias VARCHAR(255) NOT NULL,
  KEY login_alias (login_alias)
);

-- LoginManager.logPswdChange: INSERT INTO log_login_pswd VALUES ( now(), user, module, login ).
CREATE TABLE log_login_pswd (
  dt DATETIME NOT NULL,
  uid INT NOT NULL,
  mid INT NOT NULL,
  lid INT NOT NULL
);

-- LoginManager: RADIUS attributes of a login by realm.
CREATE TABLE radius_pair_1 (
  id INT NOT NULL,
  pair_name VARCHAR(255) NOT NULL,
  pair_value VARCHAR(255) NOT NULL,
  pair_realm VARCHAR(255) NOT NULL DEFAULT ''
);

-- ContractHistoryRecordDao: contracts opened by users.
CREATE TABLE contract_history (
  uid INT NOT NULL,
  cid INT NOT NULL,
  last_open DATETIME,
  PRIMARY KEY (uid, cid)
);

-- ContractModuleConfigDao: per contract and module key/value data.
CREATE TABLE contract_module_config (
  cid INT NOT NULL,
  mid INT NOT NULL,
  param VARCHAR(255) NOT NULL,
  value TEXT,
  PRIMARY KEY (cid, mid, param)
);

-- G5b (issue 3): tables that the new SQL of G5b's classes reads or writes, with the columns it uses.
-- Part 1: tables that G5b's code introduces (full definitions).
-- ContractAutopaymentManager: autopayment permission of a module for a contract.
CREATE TABLE contract_autopayment (
  cid INT NOT NULL,
  mid INT NOT NULL,
  enabled TINYINT(1) NOT NULL DEFAULT 0,
  uid INT NOT NULL DEFAULT 0,
  PRIMARY KEY (cid, mid)
);

-- Autopayments and the contract loader (ContractAutopaymentService, LoaderService).
-- AbstractAutopaymentManager of the kernel's AutopaymentManager (modules.kernel): autopayments of
-- contracts; the one with no date2 is the current one.
CREATE TABLE kernel_autopayment (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  contract_id INT NOT NULL,
  date1 DATETIME NULL,
  date2 DATETIME NULL,
  sum DECIMAL(15,2) NULL,
  mode TINYINT NOT NULL DEFAULT 0,
  mode_data TEXT NULL,
  data TEXT NULL,
  access_token VARCHAR(255) NULL,
  KEY contract_id (contract_id)
);

-- VoiceAccountTypeDao (LoaderImportVoiceServUtil): voice account types of module 1, config is
-- key=value lines.
CREATE TABLE voice_account_type_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  config TEXT NULL,
  need_phone TINYINT(1) NOT NULL DEFAULT 0,
  need_lines TINYINT(1) NOT NULL DEFAULT 0,
  need_login TINYINT(1) NOT NULL DEFAULT 0
);

-- VoiceAccountDao (VoiceAccountService, LoaderImportVoiceServUtil): voice accounts of module 1.
CREATE TABLE voice_account_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  type_id INT NOT NULL,
  cid INT NOT NULL,
  number BIGINT NOT NULL DEFAULT 0,
  device_id INT NOT NULL DEFAULT 0,
  date1 DATE NULL,
  line_count INT NOT NULL DEFAULT 0,
  login VARCHAR(255) NULL,
  password VARCHAR(255) NULL,
  `comment` TEXT NULL,
  KEY cid (cid)
);

-- ReserveDao: reserves of contract funds, active from date1 until date_close.
CREATE TABLE contract_reserve (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  type_id INT NOT NULL DEFAULT 0,
  summa DECIMAL(15,2) NULL,
  date1 DATETIME NOT NULL,
  date2 DATETIME NULL,
  date_close DATETIME NULL,
  `comment` TEXT,
  KEY cid (cid)
);

-- ReserveTypeDao.
CREATE TABLE contract_reserve_type (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT ''
);

-- tariffs, tgid, scripts and master_*_pids are comma-separated lists; ContractPatternDao
-- .updateContractPattern (the XML action UpdateContractPattern) writes objects.
CREATE TABLE contract_pattern (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT '',
  gr BIGINT NOT NULL DEFAULT 0,
  closesumma DECIMAL(15,2) NOT NULL DEFAULT 0,
  mode TINYINT NOT NULL DEFAULT 0,
  fc TINYINT NOT NULL DEFAULT 0,
  pgid INT NOT NULL DEFAULT 0,
  dtl INT NOT NULL DEFAULT 0,
  name_pattern_id INT NOT NULL DEFAULT 0,
  title_pattern_id INT NOT NULL DEFAULT 0,
  status INT NOT NULL DEFAULT 0,
  domain_id INT NOT NULL DEFAULT 0,
  limit_mode VARCHAR(10) NULL,
  master_handler_class VARCHAR(255) NULL,
  master_tariff_mode VARCHAR(255) NULL,
  master_required_pids VARCHAR(255) NULL,
  master_optional_pids VARCHAR(255) NULL,
  pattern_mode VARCHAR(255) NULL,
  hidden TINYINT(1) NOT NULL DEFAULT 0,
  tariffs TEXT NULL,
  tgid VARCHAR(255) NULL,
  scripts VARCHAR(255) NULL,
  objects TEXT NULL,
  data LONGTEXT NULL
);

CREATE TABLE contract_pattern_modules (
  pattern_id INT NOT NULL,
  mid INT NOT NULL,
  PRIMARY KEY (pattern_id, mid)
);

CREATE TABLE contract_pattern_services (
  pattern_id INT NOT NULL,
  sid INT NOT NULL,
  PRIMARY KEY (pattern_id, sid)
);

-- Contract pattern service (ContractPatternServiceImpl).
-- BGSequenceDao: sequences that generators refer to; sequence_type is a BGSequenceType name.
CREATE TABLE counter_sequence (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  sequence_type VARCHAR(255) NOT NULL
);

-- TariffGroupDao: tariff plan groups.
CREATE TABLE tariff_group (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  tm INT NOT NULL DEFAULT 0,
  df INT NOT NULL DEFAULT 0,
  pos INT NOT NULL DEFAULT 0,
  domain_id INT NOT NULL DEFAULT 0
);

-- TariffGroupDao: the plans of a group and when each is available in it.
CREATE TABLE tariff_group_tariff (
  tgid INT NOT NULL,
  tpid INT NOT NULL,
  date1 DATE NULL,
  date2 DATE NULL,
  `comment` TEXT
);

-- ===================================================================== phone maps
-- ServerUtils.changeLastModificationTime: when each table (by name) last changed.
CREATE TABLE table_modification (
  name VARCHAR(255) NOT NULL PRIMARY KEY,
  time DATETIME NOT NULL
);

-- The phone maps of a module carry its id in their names (TableManager.getPrefix adds the module's
-- table.prefix setting before them, none here); these are module 1's.
-- RangeMapDao (RangeMapServiceImpl): number range maps and their ranges.
CREATE TABLE range_map_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

CREATE TABLE range_map_item_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mapId INT NOT NULL,
  rangeFrom VARCHAR(255) NOT NULL,
  rangeTo VARCHAR(255) NOT NULL,
  dateFrom DATE NULL,
  dateTo DATE NULL,
  title VARCHAR(255) NULL,
  `comment` TEXT
);

-- CostMapManager: cost maps and their codes; getTree finds a code's destination through the
-- geographic codes and destinations.
CREATE TABLE cost_map_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

CREATE TABLE cost_map_item_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  map_id INT NOT NULL,
  code VARCHAR(255) NOT NULL,
  cost DECIMAL(12,4) NULL,
  title VARCHAR(255) NULL,
  `comment` TEXT
);

CREATE TABLE geographic_code_1 (
  code VARCHAR(255) NOT NULL,
  dest_id INT NOT NULL
);

CREATE TABLE dest_1 (
  id INT NOT NULL PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

-- ZoneMapManager: zone maps.
CREATE TABLE zone_map_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

-- TariffTreeBuilder.createTree, TariffPlanDao, AbstractTariffTreeBuilder: tariff trees (parent_tree
-- 0 - no parent), the module trees in them (lm - last change, TariffTreeCache) and their nodes
-- (parent_node 0 - the root; data - JSON or key&value pairs separated by %).
CREATE TABLE tariff_tree (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  parent_tree INT NOT NULL DEFAULT 0
);

CREATE TABLE module_tariff_tree (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  mid INT NOT NULL,
  tree_id INT NOT NULL,
  parent_tree INT NOT NULL DEFAULT 0,
  lm BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE mtree_node (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  parent_node INT NOT NULL DEFAULT 0,
  mtree_id INT NOT NULL,
  type VARCHAR(255) NOT NULL,
  data TEXT NULL,
  pos INT NOT NULL DEFAULT 0
);

-- TariffLabelManager, TariffPlanDao.searchTariffPlans: the label tree of tariff plans (parent_id 0
-- - a top label) and the labels of each plan.
CREATE TABLE tariff_label (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  parent_id INT NOT NULL DEFAULT 0,
  title VARCHAR(255) NOT NULL DEFAULT ''
);

CREATE TABLE tariff_label_link (
  tariff_id INT NOT NULL,
  label_id INT NOT NULL,
  PRIMARY KEY (tariff_id, label_id)
);

-- TariffVarDao: tariff variables (tariff_id 0 - common to all plans; type - TariffVarType code).
-- ContractTariffDao.getContractTariffVars: a variable with top_id over 0 and an empty default_value
-- takes parent_default_value.
CREATE TABLE tariff_vars (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  tariff_id INT NOT NULL DEFAULT 0,
  type VARCHAR(64) NULL,
  module_id INT NOT NULL DEFAULT 0,
  title VARCHAR(255) NULL,
  default_value TEXT NULL,
  top_id INT NOT NULL DEFAULT 0,
  parent_default_value TEXT NULL
);

-- TariffVarValueDao: the values of a tariff variable by key.
CREATE TABLE tariff_vars_value (
  tariff_var_id INT NOT NULL,
  `key` VARCHAR(255) NOT NULL,
  value TEXT NULL,
  PRIMARY KEY (tariff_var_id, `key`)
);

-- TariffOptionDao: tariff options; the id lists are comma-separated.
CREATE TABLE tariff_option (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT '',
  tariff_ids TEXT NULL,
  contract_labels TEXT NULL,
  `comment` TEXT NULL,
  description TEXT NULL,
  config TEXT NULL,
  date1 DATE NULL,
  date2 DATE NULL,
  depends TEXT NULL,
  incompatible TEXT NULL,
  hideForWeb TINYINT(1) NOT NULL DEFAULT 0,
  hide_for_web_contract_labels TEXT NULL,
  hideForWebContractGroupsMode INT NOT NULL DEFAULT 0,
  tariff_option_group_id VARCHAR(64) NULL,
  tariff_option_no_used TINYINT(1) NOT NULL DEFAULT 0
);

-- ContractTariffOptionDao: the options of a contract and when each acts (time_to NULL - open).
CREATE TABLE contract_tariff_option (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  time_from DATETIME NOT NULL,
  time_to DATETIME NULL,
  option_id INT NOT NULL,
  activated_mode INT NOT NULL DEFAULT 0,
  activated_time DATETIME NULL,
  deactivated_time DATETIME NULL,
  charge_id INT NOT NULL DEFAULT 0,
  summa DECIMAL(15,2) NULL,
  uid INT NOT NULL DEFAULT 0,
  option_comment TEXT NULL
);

-- DomainRuntimeMap: the domain tree (parent_id 0 - a root); DomainDao: the domains' titles.
CREATE TABLE domain (
  id INT NOT NULL PRIMARY KEY,
  title VARCHAR(255) NULL,
  parent_id INT NOT NULL DEFAULT 0
);

-- ContractRemover: archive of deleted contracts (XML of the contract's rows and module data).
CREATE TABLE contract_archive (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  cid INT NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  folder VARCHAR(255) NULL,
  dt DATETIME NOT NULL,
  data LONGTEXT NOT NULL
);

-- ListValueManager, ContractObjectDao (list values of object_param_value_list): values of list
-- parameters of objects; pid: the parameter.
CREATE TABLE object_param_list_values (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  pid INT NOT NULL DEFAULT 0,
  title VARCHAR(255) NOT NULL DEFAULT ''
);

-- ContractParameterManager: history of contract parameter values (val NULL: value deleted).
CREATE TABLE contract_parameter_type_1_log (
  cid INT NOT NULL,
  pid INT NOT NULL,
  dt DATETIME NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  val TEXT NULL,
  KEY cid_pid (cid, pid)
);

CREATE TABLE contract_parameter_type_3_log LIKE contract_parameter_type_1_log;

CREATE TABLE contract_parameter_type_6_log LIKE contract_parameter_type_1_log;

CREATE TABLE contract_parameter_type_8_log LIKE contract_parameter_type_1_log;

CREATE TABLE contract_parameter_type_phone_log LIKE contract_parameter_type_1_log;

CREATE TABLE contract_parameter_type_multilist_log LIKE contract_parameter_type_1_log;

-- Issue 3, group G6: tables that the new server code of G6 reads (module registry, permissions,
-- mail settings), with only the columns its SQL uses, and the rows the server needs.
-- ModuleCache: installed components (kernel, modules, plugins). type is 'kernel', 'module' or
-- 'plugin'; a module's server class is <package_server>.Module.
CREATE TABLE installed_modules (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  name VARCHAR(255) NOT NULL UNIQUE,
  type VARCHAR(16) NOT NULL,
  title VARCHAR(255) NOT NULL DEFAULT '',
  version VARCHAR(64),
  package_server VARCHAR(255) NOT NULL,
  package_client VARCHAR(255),
  enabled TINYINT(1) NOT NULL DEFAULT 1,
  client_zip LONGBLOB
);

-- ModuleCache: module instances; name refers to installed_modules.name. The kernel is the
-- instance with id 0, so the id is not AUTO_INCREMENT (MariaDB would replace an inserted 0).
CREATE TABLE module (
  id INT NOT NULL PRIMARY KEY,
  name VARCHAR(255) NOT NULL,
  title VARCHAR(255) NOT NULL
);

-- ModuleManager (ModuleServiceImpl) adds, renames and deletes module instances and deletes installed
-- components; ModuleServiceImpl.installedClientModulePacketGet reads installed_modules.client_zip:
-- the client packet of a component (a zip of its client jars) when client.jars/<name> is missing.
-- InstallerModule: the hash of what is installed for each part (id "m<module id>" for a module
-- instance, the component id for a plugin); a part without a hash is installed again.
CREATE TABLE installer_hash (
  id VARCHAR(32) NOT NULL PRIMARY KEY,
  hash VARCHAR(64) NOT NULL
);

-- The RADIUS processor of the logins module (seltevo.billing.server.call: Module starts its
-- listener, CallRadiusProcessor, AbstractRadiusProcessor); the schema ships module 1's tables.
-- NasList: the module's NAS, by the address they send from; config: "key=value" lines (card.series).
CREATE TABLE radius_nas_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  host VARCHAR(255) NOT NULL,
  secret VARCHAR(255) NOT NULL,
  config TEXT
);

-- CardSeriesManager: series of cards.
CREATE TABLE card_series_1 (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

-- LicenseLocalDao: licences loaded from the licence server (id - the licence's id there); at most
-- one is active. hash: SHA-256 of encrypt_data; plain_data: the licence items as JSON.
CREATE TABLE license_data (
  id INT NOT NULL PRIMARY KEY,
  create_date DATETIME,
  count INT NOT NULL DEFAULT 0,
  hash VARCHAR(64) NOT NULL,
  plain_data MEDIUMTEXT,
  encrypt_data MEDIUMTEXT,
  active TINYINT(1) NOT NULL DEFAULT 0
);

-- FindAction: actions of components under permission control, found by the request's "module"
-- and "action"; mid is the component ('0' - kernel, a module id, 'p' and a plugin id).
CREATE TABLE bgs_action (
  mid VARCHAR(16) NOT NULL,
  id VARCHAR(64) NOT NULL,
  module VARCHAR(255) NOT NULL,
  action VARCHAR(255) NOT NULL,
  title VARCHAR(255) NOT NULL,
  PRIMARY KEY (mid, id)
);

-- RoleDao (PermissionOfRoles through it): a role is a list of permission kits, its client menu
-- (bgs_menu) and its child roles (ids separated by commas).
CREATE TABLE role (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  menu_id INT NOT NULL DEFAULT 0,
  childs VARCHAR(1024) NOT NULL DEFAULT '',
  permission_kit_ids VARCHAR(1024) NOT NULL DEFAULT ''
);

-- domens, contract_labels: domains and labels of the contracts the user may see; pids: limits on
-- contract parameters, "12C" (or "12") closed, "12R" read only.
-- PermissionKitDao: bgs_action_ids are "mid_actionId" items, bgs_group_action_ids ids of
-- bgs_action_group.
CREATE TABLE permission_kit (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  contract_labels TEXT,
  domens TEXT,
  bgs_action_ids TEXT,
  bgs_group_action_ids TEXT,
  pids TEXT,
  contract_objects TEXT,
  description TEXT
);

-- ===================================================================== users and rights
-- UserManager: the groups of a user.
CREATE TABLE user_group (
  uid INT NOT NULL,
  gid INT NOT NULL,
  PRIMARY KEY (uid, gid)
);

-- UserMenuDao: client menus of roles (data: the menu XML, as data/menu.xml).
CREATE TABLE bgs_menu (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL,
  data MEDIUMTEXT
);

-- MenuRestrictManager: items of the client's menu bar hidden for a user or a user group.
CREATE TABLE bgs_user_menu_restriction (
  uid INT NOT NULL,
  menu_id VARCHAR(64) NOT NULL,
  hidden TINYINT(1) NOT NULL,
  PRIMARY KEY (uid, menu_id)
);

CREATE TABLE bgs_group_menu_restriction (
  gid INT NOT NULL,
  menu_id VARCHAR(64) NOT NULL,
  hidden TINYINT(1) NOT NULL,
  PRIMARY KEY (gid, menu_id)
);

-- BGSActionGroupDao: action groups of permission kits.
CREATE TABLE bgs_action_group (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL
);

-- GroupRightDao: the tree of right groups (parent_id 0 - a top group) by module.
CREATE TABLE bgs_group_right (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  parent_id INT NOT NULL DEFAULT 0,
  module_id INT NOT NULL DEFAULT 0,
  title VARCHAR(255) NOT NULL
);

-- UserRightRuleDao: rules of a right group (user groups and users, ids separated by commas).
CREATE TABLE bgs_user_right_rule (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  right_group_id INT NOT NULL,
  title VARCHAR(255) NOT NULL,
  group_ids TEXT,
  user_ids TEXT
);

-- ActionExpressionDataDao: expressions of users' rights on operations of components' services.
CREATE TABLE bgs_user_action_expression (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  component_id VARCHAR(64) NOT NULL,
  title VARCHAR(255) NOT NULL,
  service_id INT NOT NULL DEFAULT 0,
  service_name VARCHAR(255),
  service_operation VARCHAR(255),
  service_expression TEXT
);

-- BGActionLogManager (each web service call, DynamicJaxWsHandler), BGSQueryLogDao: the log of
-- users' actions; the user's name is copied at insert, mid is not written.
CREATE TABLE server_current_actions (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  action VARCHAR(255) NOT NULL,
  query MEDIUMTEXT,
  uid INT NOT NULL,
  u_name VARCHAR(255),
  mid INT NOT NULL DEFAULT 0,
  m_title VARCHAR(255),
  dtime DATETIME NOT NULL,
  KEY (dtime)
);

-- MailConfigCache: per component ('kernel', a module name, a plugin package; 'default' with
-- mail_key 'default' for the common defaults), module and mail key: the text pattern and the
-- handler (handler_mode 'DEFAULT' or 'CUSTOM', handler - the handler class name).
CREATE TABLE mail_config (
  component_id VARCHAR(255) NOT NULL,
  mid INT NOT NULL,
  mail_key VARCHAR(255) NOT NULL,
  pattern TEXT,
  handler_mode VARCHAR(16),
  handler VARCHAR(255),
  PRIMARY KEY (component_id, mid, mail_key)
);

-- G8: kernel.contract.object.server.bean (ObjectParamDao, ObjectParamTypeDao, ParamValueManager).
-- ObjectParameterGroupAttrDao (type: 1 text, 2 list, 3 date, 4 address, 5 flag).
CREATE TABLE object_param (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT '',
  `type` TINYINT NOT NULL DEFAULT 0,
  comment VARCHAR(255),
  history TINYINT(1) NOT NULL DEFAULT 0
);

-- ObjectParamTypeDao.getTypeParamList: parameters of an object type, ordered by pos.
CREATE TABLE object_type_param (
  type_id INT NOT NULL,
  param_id INT NOT NULL,
  pos INT NOT NULL DEFAULT 0,
  PRIMARY KEY (type_id, param_id)
);

-- val: id of a row of object_param_list_values.
CREATE TABLE object_param_value_list (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  val INT NOT NULL DEFAULT 0,
  custom_value VARCHAR(255) DEFAULT NULL,
  PRIMARY KEY (object_id, param_id)
);

CREATE TABLE object_param_value_date (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  `value` DATE,
  PRIMARY KEY (object_id, param_id)
);

-- address: the address as text; hid: its house (ContractObjectServiceImpl.objectParameterAddressStructGet).
CREATE TABLE object_param_value_address (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  hid INT NOT NULL DEFAULT 0,
  flat VARCHAR(255),
  room VARCHAR(255),
  address VARCHAR(255),
  pod INT DEFAULT 0,
  floor INT DEFAULT 0,
  comment VARCHAR(255) DEFAULT NULL,
  format_key VARCHAR(45) DEFAULT '',
  PRIMARY KEY (object_id, param_id)
);

CREATE TABLE object_param_value_flag (
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  `value` TINYINT(1) NOT NULL DEFAULT 0,
  PRIMARY KEY (object_id, param_id)
);

-- ContractObjectTypeDao, ObjectTypeManager (ContractObjectService): types of contract objects;
-- name_macros: the title pattern of their objects (ContractObjectDao.generateTitle).
CREATE TABLE object_type (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255) NOT NULL DEFAULT '',
  name_macros VARCHAR(255),
  comment VARCHAR(255),
  ishidden TINYINT(1) NOT NULL DEFAULT 0
);

-- ContractObjectTypeDao: the module instances of an object type.
CREATE TABLE object_type_module (
  type_id INT NOT NULL,
  mid INT NOT NULL
);

-- ParamValueManager: history of object parameter values, a table per value table (value: the
-- value as text, NULL - deleted).
CREATE TABLE object_param_value_text_log (
  id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  object_id INT NOT NULL,
  param_id INT NOT NULL,
  dt DATETIME NOT NULL,
  uid INT NOT NULL DEFAULT 0,
  `value` TEXT NULL
);

CREATE TABLE object_param_value_list_log LIKE object_param_value_text_log;

CREATE TABLE object_param_value_date_log LIKE object_param_value_text_log;

CREATE TABLE object_param_value_address_log LIKE object_param_value_text_log;

CREATE TABLE object_param_value_flag_log LIKE object_param_value_text_log;

-- The administrator: login admin, password admin (stored as its MD5).
INSERT INTO user (id, login, pswd, name) VALUES (1, 'admin', MD5('admin'), 'Administrator');

-- The kernel: started at server start (its Module registers the kernel's listeners and workers).
INSERT INTO installed_modules (id, name, type, title, package_server) VALUES (1, 'kernel', 'kernel', 'Ядро', 'ru.seltevo.bgbilling.kernel.contract.api.server');

INSERT INTO module (id, name, title) VALUES (0, 'kernel', 'Ядро');

-- The kernel's actions that ContractServiceImpl.contractInfoGet checks.
INSERT INTO bgs_action (mid, id, module, action, title) VALUES ('0', '1', 'contract', 'ContractTariffPlans', 'Тарифные планы договора');

INSERT INTO bgs_action (mid, id, module, action, title) VALUES ('0', '2', 'contract.tariff', 'PersonalTariffTable', 'Персональные тарифы договора');

INSERT INTO bgs_action (mid, id, module, action, title) VALUES ('0', '3', 'contract', 'ContractBalanceGeneral', 'Баланс договора');

INSERT INTO bgs_action (mid, id, module, action, title) VALUES ('0', '4', 'contract', 'ContractScriptTable', 'Скрипты договора');
