/*
 * For every child element named by EaoSchemaNames.PACKAGE_ELEMENT, scans the package in its
 * attribute for interfaces carrying @Eao. Each one becomes a SpringEaoFactory definition whose
 * clazz property holds the interface name. Bean names come from the annotation's id, or else from
 * the interface's short name. The returned set keeps element and scan order, and the caller
 * registers the definitions.
 */
package org.velnelix.eao.spring.schema;

import java.beans.Introspector;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.lang.ClassUtils;
import org.apache.commons.lang.StringUtils;
import org.velnelix.eao.spring.Eao;
import org.velnelix.eao.spring.SpringEaoFactory;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.TypedStringValue;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Finds the @Eao interfaces in the packages listed inside a scan-packages element and returns a
 * SpringEaoFactory definition for each; the caller registers them.
 */
public class ScanEaoDefinitionParser {

  public Set<BeanDefinitionHolder> parse(Element element, ParserContext parserContext) {
    // The default provider rejects interfaces, so this override accepts interfaces only.
    ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
      @Override
      protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
        return beanDefinition.getMetadata().isInterface();
      }
    };
    scanner.setResourceLoader(parserContext.getReaderContext().getResourceLoader());
    // false ignores meta-annotations; true also looks for @Eao on the candidate's interfaces.
    scanner.addIncludeFilter(new AnnotationTypeFilter(Eao.class, false, true));

    Set<BeanDefinitionHolder> holders = new LinkedHashSet<BeanDefinitionHolder>();
    NodeList nodeList = element.getChildNodes();
    for (int i = 0; i < nodeList.getLength(); i++) {
      Node node = nodeList.item(i);
      // Skips text and comment nodes. getLocalName gives the element's name only from a
      // namespace-aware DOM.
      if (node.getNodeType() != Node.ELEMENT_NODE || !node.getLocalName().equals(EaoSchemaNames.PACKAGE_ELEMENT)) {
        continue;
      }
      String pkg = ((Element) node).getAttribute(EaoSchemaNames.PACKAGE_ATTRIBUTE_NAME);
      for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
        String clazz = candidate.getBeanClassName();
        BeanDefinitionBuilder factory = BeanDefinitionBuilder.genericBeanDefinition(SpringEaoFactory.class);
        factory.addPropertyValue(SpringEaoFactory.ATTRIBUTE_CLAZZ, new TypedStringValue(clazz));

        // When id is absent or blank, com.x.UserEao is named userEao; Introspector leaves a name
        // unchanged when its first two letters are capitals.
        String id = (String) ((AnnotatedBeanDefinition) candidate).getMetadata().getAnnotationAttributes(Eao.class.getName()).get("id");
        if (StringUtils.isBlank(id)) {
          id = Introspector.decapitalize(ClassUtils.getShortClassName(clazz));
        }
        holders.add(new BeanDefinitionHolder(factory.getBeanDefinition(), id));
      }
    }
    return holders;
  }
}
