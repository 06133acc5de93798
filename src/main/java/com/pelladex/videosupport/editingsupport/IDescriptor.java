/*
 * Describes a model type: its class, its model provider and the model behind a layer element.
 */
package com.pelladex.videosupport.editingsupport;

import com.pelladex.videosupport.nattablesupport.IModelProvider;

public interface IDescriptor<T> {

	public T getModel(Object LayerElement);

	public IModelProvider<T> getModelProvider();

	public Class<T> getDataClass();

	public IDescriptor<T> clone();
}
