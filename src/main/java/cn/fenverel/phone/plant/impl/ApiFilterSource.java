/*
 * Makes a new ApiFilter for each filterRequest call, and each one receives this source, so all of
 * them share the same project and product line.
 */
package cn.fenverel.phone.plant.impl;

import cn.fenverel.phone.engine.HttpFilters;
import cn.fenverel.phone.engine.HttpFiltersSourceAdapter;
import cn.fenverel.phone.project.Project;

import io.netty.channel.ChannelHandlerContext;

class ApiFilterSource extends HttpFiltersSourceAdapter {
    
    
    final Project project;
    
    final DefaultProductLine productLine;
    
    ApiFilterSource(DefaultProductLine productLine, Project project) {
        this.productLine = productLine;
        this.project = project;
    }

    @Override
    public HttpFilters filterRequest(ChannelHandlerContext ctx) {
        return new ApiFilter(this);
    }
}
