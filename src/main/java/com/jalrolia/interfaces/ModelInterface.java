/*
 * Contract for models: produce a Validacao result, and convert HTML entities in their stored text.
 */
package com.jalrolia.interfaces;

import com.jalrolia.utils.Validacao;

public interface ModelInterface {
    Validacao validacao();
    void converteHtmlEntities();
}
