/*
 * Element and attribute names of the XML namespace, read by the parsers to match DOM local names
 * and attributes.
 */
package org.velnelix.eao.spring.schema;

public interface EaoSchemaNames {
  String CONFIG_ELEMENT = "config";

  /**
   * Its value must be an EaoType constant name.
   */
  String CONFIG_ATTRIBUTE_TYPE = "type";
  String CONFIG_ATTRIBUTE_DEFAULT_ACTIONS_NAME = "default-actions-name";

  String DEFAULT_ACTIONS_ELEMENT = "default-actions";

  String ACTION_ELEMENT = "action";
  String ACTION_ATTRIBUTE_CLASS = "class";

  String SCAN_PACKAGES_ELEMENT = "scan-packages";
  String PACKAGE_ELEMENT = "package";
  String PACKAGE_ATTRIBUTE_NAME = "name";

  String BEAN_ELEMENT = "bean";
  String BEAN_ATTRIBUTE_ID = "id";
  String BEAN_ATTRIBUTE_INTERFACE = "interface";
}
