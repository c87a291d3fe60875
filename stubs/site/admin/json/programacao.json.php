{"retorno": true, "programacao": {"titulo": "Manhã Vanguarda", "descricao": "Música e notícias", "url": "manha"}}
