package com.draranix.mardinitv

import java.io.IOException

/** El host rechaza credenciales ausentes o inválidas para una lectura de actualizaciones. */
class UpdateAuthorizationException : IOException("Acceso a actualizaciones no disponible")
