/*
 * Routes each connection request to the data source whose key the current thread stored in
 * DataSourceContextHolder, using the key "default" when none or only blanks is set.
 */
package com.dorvotra.datasource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

public class ApusDynamicDataSource extends
		AbstractRoutingDataSource {

	
	private Logger log =  LoggerFactory.getLogger(this.getClass());
	
	@Override
	protected Object determineCurrentLookupKey() {
		String dsID = DataSourceContextHolder.getDataSourceID();
		if (StringUtils.isBlank(dsID)) {
			dsID = "default";
		}
		log.debug("动态数据源返回数据源：" + dsID);
		return dsID;
	}
}
